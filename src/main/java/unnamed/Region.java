package unnamed;

/**
 * A PathFinder search node: left and top are the tile, right the steps from the start (g), bottom
 * the estimate to the goal (h), layer their sum (f), and parent the node it was reached from.
 */
final class Region {
    int left, top;
    int right, bottom;
    int layer;
    Region parent;
}
