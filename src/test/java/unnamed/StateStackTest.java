/*
 * Checks that StateStack gives back the last value pushed first, and what happens when it is full.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StateStackTest {
   @Test
   public void popsInReverseOrder() {
      StateStack stack = new StateStack(20);
      stack.push(5);
      stack.push(10);
      stack.push(13);
      assertEquals(13, stack.peek());
      assertEquals(13, stack.pop());
      assertEquals(10, stack.pop());
      assertEquals(5, stack.pop());
      // An empty stack has top at -1.
      assertEquals(-1, stack.top);
   }

   @Test
   public void fullStackDropsOldest() {
      // With room for one, the second push drops the older entry. top stays 0 and holds the new
      // value.
      StateStack stack = new StateStack(1);
      stack.push(2);
      stack.push(3);
      assertEquals(0, stack.top);
      assertEquals(3, stack.peek());
   }
}
