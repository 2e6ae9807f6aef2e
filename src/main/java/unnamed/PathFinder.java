package unnamed;

import java.util.Vector;

public final class PathFinder {
   private byte state = 0;
   private byte tileSize = 24;
   private byte[][] types;
   private int mapH = 0;
   private int mapW = 0;
   private int destY;
   private int destX;
   private Vector closedSet = new Vector();
   private Vector openSet = new Vector();
   private Vector pathResult = new Vector();

   public final void setGrid(byte[][] grid, int rows, int cols) {
      this.types = grid;
      this.mapH = rows;
      this.mapW = cols;
   }

   private int distToDest(int x, int y) {
      return Math.abs(this.destX - x) + Math.abs(this.destY - y);
   }

   // A* search over the tile grid; gives up after 500 expanded nodes
   public final int[][] findPath(int srcX, int srcY, int destX, int destY) {
      this.closedSet.removeAllElements();
      this.openSet.removeAllElements();
      this.pathResult.removeAllElements();
      // Grid coordinates are kept transposed: the tile's x comes from the pixel y and its y from
      // the pixel x. For example, with 24-pixel tiles, pixel 50 maps to tile 2. The goal test
      // below uses the same mapping.
      this.destX = destY / this.tileSize;
      this.destY = destX / this.tileSize;
      Point start = new Point();
      start.x = srcY / this.tileSize;
      start.y = srcX / this.tileSize;
      start.g = 0;
      start.h = this.distToDest(start.x, start.y);
      start.f = start.g + start.h;
      this.openSet.addElement(start);
      int iterations = 0;

      while (iterations < 500) {
         ++iterations;
         Point current = null;
         // Linear scan for the lowest f. On ties, the earliest entry in the open set wins.
         int bestF = 999999999;

         for (int i = 0; i < this.openSet.size(); ++i) {
            if (((Point) this.openSet.elementAt(i)).f < bestF) {
               bestF = ((Point) this.openSet.elementAt(i)).f;
               current = (Point) this.openSet.elementAt(i);
            }
         }

         if (current == null) {
            return null;
         }

         if (current.x == destY / this.tileSize && current.y == destX / this.tileSize) {
            // Walk parent links back from the goal and stop before the start node, which has no
            // parent. The list is reversed below.
            for (Point node = current; node.parent != null; node = node.parent) {
               // Swapping back to {y, x} undoes the transposition, so callers get coordinates in
               // their own order.
               int[] step = new int[]{node.y, node.x};
               this.pathResult.addElement(step);
            }

            int[][] path = new int[this.pathResult.size()][];

            for (int i = 0; i < path.length; ++i) {
               path[i] = (int[]) this.pathResult.elementAt(this.pathResult.size() - i - 1);
            }

            return path;
         }

         if (this.isWalkable(current.x - 1, current.y)) {
            this.processPoint(current, current.x - 1, current.y);
         }

         if (this.isWalkable(current.x + 1, current.y)) {
            this.processPoint(current, current.x + 1, current.y);
         }

         if (this.isWalkable(current.x, current.y - 1)) {
            this.processPoint(current, current.x, current.y - 1);
         }

         if (this.isWalkable(current.x, current.y + 1)) {
            this.processPoint(current, current.x, current.y + 1);
         }

         // The node is marked closed before being dropped from the open set, so neighbours
         // processed later skip it.
         this.closedSet.addElement(current);

         for (int i = 0; i < this.openSet.size(); ++i) {
            if (((Point) this.openSet.elementAt(i)).x == current.x && ((Point) this.openSet.elementAt(i)).y == current.y) {
               this.openSet.removeElementAt(i);
               break;
            }
         }
      }

      System.out.println("jsklfjsdkfsdf");
      return null;
   }

   /**
    * The step cost is always 1, so g equals the number of moves from the start. Tiles already
    * closed are ignored.
    */
   private void processPoint(Point parent, int x, int y) {
      int cost = parent.g + 1;
      boolean closed = false;

      for (int i = 0; i < this.closedSet.size(); ++i) {
         if (((Point) this.closedSet.elementAt(i)).x == x && ((Point) this.closedSet.elementAt(i)).y == y) {
            closed = true;
            break;
         }
      }

      if (!closed) {
         Point existing = null;

         for (int i = 0; i < this.openSet.size(); ++i) {
            if (((Point) this.openSet.elementAt(i)).x == x && ((Point) this.openSet.elementAt(i)).y == y) {
               existing = (Point) this.openSet.elementAt(i);
               break;
            }
         }

         if (existing != null) {
            if (existing.g < cost) {
               existing.parent = parent;
               existing.g = cost;
               existing.f = cost + existing.h;
            }
            return;
         }

         Point node = new Point();
         node.parent = parent;
         node.g = cost;
         node.h = this.distToDest(x, y);
         node.f = node.g + node.h;
         node.x = x;
         node.y = y;
         this.openSet.addElement(node);
      }
   }

   /**
    * types is indexed [x][y] in the transposed grid coordinates. Only tile type 0 is walkable, and
    * anything outside the grid is not.
    */
   private boolean isWalkable(int x, int y) {
      if (x >= 0 && x < this.mapW) {
         if (y >= 0 && y < this.mapH) {
            return this.types[x][y] == 0;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }
}
