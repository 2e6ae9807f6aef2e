/*
 * Keeps an ordered, growable list of objects in a public array whose first size slots are in use.
 * add grows the array one slot at a time when it is full, while tryAdd refuses instead; removals
 * shift later entries left and null the freed slot, so no stale reference stays at or beyond size.
 */
package unnamed;

public final class ObjectList {
   public Object[] objs;
   public int size;

   public ObjectList() {
      // Starts with room for one element.
      this(1);
   }

   public ObjectList(int capacity) {
      this.objs = new Object[capacity];
      this.size = 0;
   }

   public final Object get(int index) {
      if (index < this.size && index >= 0) {
         return this.objs[index];
      } else {
         throw new ArrayIndexOutOfBoundsException(index);
      }
   }

   public final void add(Object obj) {
      if (this.size >= this.objs.length) {
         // Growth is by exactly one slot, so every add past capacity copies the whole array;
         // resize can reserve room in advance.
         Object[] grown = new Object[this.objs.length + 1];
         System.arraycopy(this.objs, 0, grown, 0, this.objs.length);
         this.objs = null;
         this.objs = grown;
      }

      this.objs[this.size++] = obj;
   }

   public final boolean tryAdd(Object obj) {
      if (this.size >= this.objs.length) {
         return false;
      } else {
         this.objs[this.size++] = obj;
         return true;
      }
   }

   public final void set(Object obj, int index) {
      if (index < this.size && index >= 0) {
         this.objs[index] = obj;
      } else {
         throw new ArrayIndexOutOfBoundsException(index);
      }
   }

   public final void removeAt(int index) {
      if (index < this.size && index >= 0) {
         --this.size;
         // For example, size 4 and index 1 gives size 3, copies the two entries at 2 and 3 down to
         // 1 and 2, then nulls slot 3.
         System.arraycopy(this.objs, index + 1, this.objs, index, this.size - index);
         this.objs[this.size] = null;
      } else {
         throw new ArrayIndexOutOfBoundsException(index);
      }
   }

   /**
    * Only the first match is removed, null by identity and others by equals; with no match the
    * list is left as it is.
    */
   public final void remove(Object obj) {
      int i;
      if (obj == null) {
         for (i = 0; i < this.size; ++i) {
            if (this.objs[i] == null) {
               --this.size;
               System.arraycopy(this.objs, i + 1, this.objs, i, this.size - i);
               this.objs[this.size] = null;
               return;
            }
         }
      } else {
         for (i = 0; i < this.size; ++i) {
            if (obj.equals(this.objs[i])) {
               --this.size;
               System.arraycopy(this.objs, i + 1, this.objs, i, this.size - i);
               this.objs[this.size] = null;
               return;
            }
         }
      }

   }

   public final void clear() {
      int i = this.size;

      while (--i >= 0) {
         this.objs[i] = null;
      }

      this.size = 0;
   }

   public final int freeSlots() {
      return this.objs.length - this.size;
   }

   /**
    * The new capacity must be at least objs.length, because the whole old array is copied, unused
    * slots included.
    */
   public final void resize(int capacity) {
      Object[] grown = new Object[capacity];
      System.arraycopy(this.objs, 0, grown, 0, this.objs.length);
      this.objs = null;
      this.objs = grown;
   }
}
