/*
 * Finds a shortest four-way route across a tile grid with A* search, given pixel positions that
 * are divided by a 24-pixel tile size. setGrid must supply the grid first; findPath then
 * repeatedly takes the open node with the lowest total, expands its walkable neighbours through
 * processPoint, and moves it to the closed set. Region x holds the tile row and y the tile column,
 * so pixel x and y are swapped on the way in and back on the way out. The result lists {column,
 * row} steps after the start up to the goal, or is null when no route is found within 500
 * expansions.
 */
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
   /**
    * All three lists are emptied at the start of every findPath, so nothing carries over between
    * searches.
    */
   private Vector closedSet = new Vector();
   private Vector openSet = new Vector();
   private Vector pathResult = new Vector();

   public final void setGrid(byte[][] grid, int rows, int cols) {
      this.types = grid;
      this.mapH = rows;
      this.mapW = cols;
   }

   /**
    * Manhattan distance fits moves of cost 1 in four directions; for example (2,4) to (5,1) is 3 +
    * 3 = 6.
    */
   private int distToDest(int x, int y) {
      return Math.abs(this.destX - x) + Math.abs(this.destY - y);
   }

   // A* search over the tile grid; gives up after 500 expanded nodes
   public final int[][] findPath(int srcX, int srcY, int destX, int destY) {
      this.closedSet.removeAllElements();
      this.openSet.removeAllElements();
      this.pathResult.removeAllElements();
      // The destination is stored transposed like Region: destX 100 and destY 50 give this.destX 2
      // as the row and this.destY 4 as the column.
      this.destX = destY / this.tileSize;
      this.destY = destX / this.tileSize;
      Region start = new Region();
      start.x = srcY / this.tileSize;
      start.y = srcX / this.tileSize;
      start.cost = 0;
      start.estimate = this.distToDest(start.x, start.y);
      start.total = start.cost + start.estimate;
      this.openSet.addElement(start);
      int iterations = 0;

      while (iterations < 500) {
         ++iterations;
         Region current = null;
         int bestF = 999999999;

         // A linear scan; with strict less-than, ties go to the node earliest in openSet.
         for (int i = 0; i < this.openSet.size(); ++i) {
            if (((Region) this.openSet.elementAt(i)).total < bestF) {
               bestF = ((Region) this.openSet.elementAt(i)).total;
               current = (Region) this.openSet.elementAt(i);
            }
         }

         // An empty open set means every reachable tile was expanded without reaching the goal.
         if (current == null) {
            return null;
         }

         if (current.x == destY / this.tileSize && current.y == destX / this.tileSize) {
            // Walking parents back from the goal stops at the start, which has no parent, so the
            // start tile is left out and a start already on the goal gives an empty array.
            for (Region node = current; node.parent != null; node = node.parent) {
               int[] step = new int[]{node.y, node.x};
               this.pathResult.addElement(step);
            }

            int[][] path = new int[this.pathResult.size()][];

            // pathResult was filled goal first, so it is read backwards to put the first step at
            // path[0].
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

         this.closedSet.addElement(current);

         // Removal matches by tile rather than by reference; each tile is in openSet at most once
         // because processPoint updates an existing entry instead of adding another.
         for (int i = 0; i < this.openSet.size(); ++i) {
            if (((Region) this.openSet.elementAt(i)).x == current.x && ((Region) this.openSet.elementAt(i)).y == current.y) {
               this.openSet.removeElementAt(i);
               break;
            }
         }
      }

      System.out.println("jsklfjsdkfsdf");
      return null;
   }

   private void processPoint(Region parent, int x, int y) {
      // Every step costs 1, so cost counts steps from the start.
      int cost = parent.cost + 1;
      boolean closed = false;

      for (int i = 0; i < this.closedSet.size(); ++i) {
         if (((Region) this.closedSet.elementAt(i)).x == x && ((Region) this.closedSet.elementAt(i)).y == y) {
            closed = true;
            break;
         }
      }

      if (!closed) {
         Region existing = null;

         for (int i = 0; i < this.openSet.size(); ++i) {
            if (((Region) this.openSet.elementAt(i)).x == x && ((Region) this.openSet.elementAt(i)).y == y) {
               existing = (Region) this.openSet.elementAt(i);
               break;
            }
         }

         if (existing != null) {
            // An open tile takes the new parent only when this way reaches it in fewer steps.
            if (cost < existing.cost) {
               existing.parent = parent;
               existing.cost = cost;
               existing.total = cost + existing.estimate;
            }
            return;
         }

         // The estimate is set only here; a later parent change in the branch above updates just
         // cost and total.
         Region node = new Region();
         node.parent = parent;
         node.cost = cost;
         node.estimate = this.distToDest(x, y);
         node.total = node.cost + node.estimate;
         node.x = x;
         node.y = y;
         this.openSet.addElement(node);
      }
   }

   /**
    * types is indexed [x][y] in the transposed grid coordinates, so x is a row (below mapH) and y a
    * column (below mapW). Only tile type 0 is walkable, and anything outside the grid is not.
    */
   private boolean isWalkable(int x, int y) {
      if (x >= 0 && x < this.mapH) {
         if (y >= 0 && y < this.mapW) {
            return this.types[x][y] == 0;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }
}
