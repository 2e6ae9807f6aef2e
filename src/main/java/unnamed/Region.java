package unnamed;

/**
 * A PathFinder search node: x and y are the tile, cost the steps from the start (g), estimate the
 * estimate to the goal (h), total their sum (f), and parent the node it was reached from.
 */
final class Region {
    int x, y;
    int cost, estimate;
    int total;
    Region parent;
}
