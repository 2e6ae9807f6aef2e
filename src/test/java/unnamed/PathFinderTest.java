/*
 * Builds small tile grids and checks PathFinder routes between pixel positions, where 24-pixel
 * tiles are entered at their centres.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class PathFinderTest {
   @Test
   public void goesRoundABlock() {
      // 3 rows by 5 columns of 24-px tiles; a wall in column 2 leaves only row 2 open.
      byte[][] grid = {{0, 0, 1, 0, 0}, {0, 0, 1, 0, 0}, {0, 0, 0, 0, 0}};
      PathFinder finder = new PathFinder();
      finder.setGrid(grid, 3, 5);
      // Goes from the centre of tile (0,0) to tile (4,0). Each entry is {column, row}. The path
      // ends on the target and crosses only open cells.
      int[][] path = finder.findPath(12, 12, 4 * 24 + 12, 12);
      assertNotNull(path);
      assertEquals(8, path.length);
      assertArrayEquals(new int[]{4, 0}, path[path.length - 1]);
      for (int i = 0; i < path.length; ++i) {
         assertEquals(0, grid[path[i][1]][path[i][0]]);
      }
   }

   @Test
   public void noWayThroughAClosedWall() {
      byte[][] grid = {{0, 1, 0}, {0, 1, 0}};
      PathFinder finder = new PathFinder();
      finder.setGrid(grid, 2, 3);
      // Column 1 is a wall in both rows, so no route exists and findPath answers null.
      assertNull(finder.findPath(12, 12, 2 * 24 + 12, 12));
   }
}
