package unnamed;

/**
 * A bounded stack of screen numbers to return to. top is -1 when the stack is empty.
 */
public final class StateStack {
   public byte[] buffer;
   public int top;

   public StateStack(int size) {
      this.buffer = new byte[size];
      this.top = -1;
   }

   /**
    * On a full stack the oldest entry is dropped, so a stack of size 1 keeps only the last value.
    */
   public final void push(int value) {
      if (this.top == this.buffer.length - 1) {
         System.arraycopy(this.buffer, 1, this.buffer, 0, this.top);
         --this.top;
      }

      this.buffer[++this.top] = (byte) value;
   }

   public final int pop() {
      byte value = this.buffer[this.top];
      this.buffer[this.top] = 0;
      --this.top;
      return value;
   }

   public final int peek() {
      return this.buffer[this.top];
   }
}
