package unnamed;

/**
 * Plain data holder for bounds, layer and parent, with no behavior of its own.
 */
final class Region {
    int left, top;
    int right, bottom;
    int layer;
    Region parent;
}
