/*
 * Key and touch events change Input's static state, and poll latches it. isPressed is true only on
 * the poll after a press, while isHeld lasts until the key is released.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class InputTest {
   @Test
   public void keyIsPressedOnceThenHeld() {
      // Clears state left behind by other tests, which share the static fields.
      Input.release();
      Input.reset();
      Input.pressKey(-1);
      Input.poll();
      assertTrue(Input.isPressed(4100));
      assertTrue(Input.isHeld(4100));
      assertFalse(Input.isPressed(8448));
      Input.poll();
      assertFalse(Input.isPressed(4100));
      assertTrue(Input.isHeld(4100));
      Input.releaseKey(-1);
      Input.poll();
      assertFalse(Input.isHeld(4100));
   }

   @Test
   public void tapBetweenPollsStillCounts() {
      Input.release();
      Input.reset();
      // A press and release between two polls still registers as pressed on that poll, but not as
      // held.
      Input.pressKey('5');
      Input.releaseKey('5');
      Input.poll();
      assertTrue(Input.isPressed(262176));
      assertFalse(Input.isHeld(262176));
   }

   @Test
   public void touchKeyGoesWhenFingerLifts() {
      Input.release();
      Input.press(16400);
      Input.pressKey(-2);
      // Lifting the finger clears the key set through press, but a held hardware key stays.
      Input.touch(0, 0, 0);
      assertFalse(Input.isHeld(16400));
      assertTrue(Input.isHeld(8448));
   }
}
