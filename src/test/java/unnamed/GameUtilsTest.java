/*
 * Writes a small table file of big-endian shorts next to the compiled test classes. Has
 * GameUtils.loadTables parse it and checks the three static tables it fills. Removes both the file
 * and the tables afterwards.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class GameUtilsTest {
   @Test
   public void frameTablesComeBackWhole() throws Exception {
      // loadTables reads through the system class path, so the file goes beside these classes.
      File dir = new File(GameUtilsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      File file = new File(dir, "test.frm");
      DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
      // Every table is preceded by its count. 2 gives {7, -8}, then 1 gives {300}. Then 2 nested
      // rows follow, each with its own length: 1 gives {5}, and 3 gives {9, 10, 11}.
      short[] data = {2, 7, -8, 1, 300, 2, 1, 5, 3, 9, 10, 11};
      for (int i = 0; i < data.length; ++i) {
         out.writeShort(data[i]);
      }
      out.close();
      try {
         GameUtils.loadTables("/test.frm");
         assertArrayEquals(new short[]{7, -8}, GameUtils.primaryTable);
         assertArrayEquals(new short[]{300}, GameUtils.secondaryTable);
         assertEquals(2, GameUtils.nestedTable.length);
         assertArrayEquals(new short[]{5}, GameUtils.nestedTable[0]);
         assertArrayEquals(new short[]{9, 10, 11}, GameUtils.nestedTable[1]);
      } finally {
         // Cleanup sits in finally so that a failed check does not leave the file or the static
         // tables behind.
         file.delete();
         GameUtils.clearTables();
      }
   }
}
