package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Key state as bit masks. Key 0 to 9 are bits 0 to 9, * is bit 10 and # bit 11; up, down, left and
 * right are bits 12 to 15, the left and right soft keys bits 16 and 17, and fire bit 18. The
 * masks callers test join a digit with its direction: 4100 up (2), 8448 down (8), 16400 left (4),
 * 32832 right (6), 262176 fire (5), 327712 fire or the left soft key.
 */
public final class Input {
   /** When set, the game's step calls release() instead of poll(). */
   public static boolean touchMode;
   /**
    * Touch zones {left, top, width, height, code} on the 640x360 screen, one set per screen (the
    * canvas picks the set); edges are inclusive. A code is a key mask, or in the screens that pick
    * from a list or grid, the index of the entry. Sets 2, 3, 5, 31, 32 and 36 are not used.
    */
   public static int[][][] zones = new int[39][][];
   /** Keys down now. */
   private static int held;
   /** Keys pressed since the last poll, kept even when they were let go before it. */
   private static int hit;
   /** Keys the last poll saw pressed. */
   private static int pressed;
   /** Keys held down by touches, let go when the finger leaves the screen. */
   private static int touched;
   /** Polls since the last key went down, while keys are held. */
   private static int heldTime;

   static {
      int[] softLeft = {0, 300, 120, 60, 65536};
      int[] softRight = {520, 300, 120, 60, 131072};
      // The scroll arrows the canvas draws above and below a list (320, 88 and 320, 315).
      int[] up = {280, 55, 80, 30, 4100};
      int[] down = {280, 287, 80, 30, 8448};
      int[] left = {0, 120, 80, 120, 16400};
      int[] right = {560, 120, 80, 120, 32832};
      int[][] corners = {softLeft, softRight};
      int[][] arrows = {softLeft, softRight, up, down, left, right};
      int[][] sides = {softLeft, softRight, left, right};
      // Fight: a pad at the bottom left, the attack key 5 and the skill keys at the bottom right.
      int[][] fight = {{0, 0, 100, 60, 65536}, {540, 0, 100, 60, 131072}, {70, 200, 70, 60, 4100},
            {70, 300, 70, 60, 8448}, {0, 250, 70, 60, 16400}, {140, 250, 70, 60, 32832},
            {540, 260, 100, 100, 32}, {440, 280, 90, 80, 2}, {540, 160, 100, 90, 8},
            {440, 190, 90, 80, 512}, {340, 290, 90, 70, 128}, {340, 210, 90, 70, 1}};
      for (int i = 0; i < zones.length; ++i) {
         zones[i] = new int[0][];
      }

      zones[0] = corners;
      zones[1] = new int[][]{{0, 0, 640, 360, 32}};
      zones[4] = withEntries(corners, 5, 1);
      // Town: the right soft key is the HUD toggle icon drawn at 596, 15.
      zones[6] = new int[][]{softLeft, {596, 15, 44, 44, 131072}, {540, 200, 100, 90, 32}};
      // Main menu: the option strip drawn at 247, 305 (148 x 33) and the arrows beside it.
      zones[7] = new int[][]{softLeft, softRight, {187, 300, 60, 43, 16400}, {395, 300, 60, 43, 32832}, {247, 300, 148, 43, 327712}};
      zones[8] = corners;
      // Rows, cells and choices where the canvas draws them (its blink boxes are centred on x, y).
      zones[9] = at(arrows, 4, 1, 218, 83, 222, 37);
      zones[10] = fight;
      zones[11] = zones[6];
      zones[12] = at(corners, 4, 1, 230, 89, 180, 44);
      zones[13] = at(arrows, 12, 4, 232, 88, 43, 41);
      zones[14] = at(new int[][]{softLeft, softRight, {200, 150, 40, 40, 16400}, {410, 150, 40, 40, 32832}}, 3, 1, 247, 104, 90, 38);
      // Quantity prompts: the two triangles beside the count (330 and 365, 180).
      zones[15] = new int[][]{softLeft, softRight, {318, 170, 24, 30, 16400}, {358, 170, 24, 30, 32832}};
      zones[16] = withEntries(new int[][]{softRight, left, right}, 4, 4);
      zones[17] = at(corners, 3, 1, 226, 118, 190, 40);
      zones[18] = at(sides, 2, 2, 237, 178, 76, 32);
      zones[19] = withEntries(arrows, 4, 1);
      zones[20] = at(corners, 3, 1, 240, 95, 160, 40);
      zones[21] = at(new int[][]{softLeft, softRight, up, {280, 236, 80, 20, 8448}}, 5, 1, 240, 85, 160, 30);
      zones[22] = at(corners, 2, 1, 240, 115, 160, 40);
      zones[23] = at(corners, 3, 1, 247, 104, 90, 38);
      zones[24] = fight;
      zones[25] = at(arrows, 5, 1, 200, 115, 240, 30);
      zones[26] = new int[][]{softLeft, softRight, up, down, {195, 160, 35, 40, 16400}, {410, 150, 40, 40, 32832}};
      zones[27] = new int[][]{softLeft, softRight, {295, 160, 35, 35, 16400}, {350, 160, 35, 35, 32832}};
      zones[28] = at(corners, 3, 1, 247, 104, 90, 38);
      zones[29] = at(corners, 2, 2, 214, 193, 104, 30);
      zones[30] = corners;
      zones[33] = corners;
      zones[34] = new int[][]{{0, 0, 640, 360, 131072}};
      zones[35] = zones[29];
      zones[37] = withIcons(fight);
      zones[6] = withIcons(zones[6]);
      zones[38] = new int[][]{softLeft, softRight, up, down};
   }

   /** The keys, then the six action-menu icons of the HUD strip at 291,10 (hero.flipped), coded -1..-6 for updateActionMenu entries 0..5. */
   private static int[][] withIcons(int[][] keys) {
      int[][] set = new int[keys.length + 6][];
      System.arraycopy(keys, 0, set, 0, keys.length);
      for (int i = 0; i < 6; ++i) {
         set[keys.length + i] = new int[]{291 + 50 * i, 10, 50, 48, -(i + 1)};
      }

      return set;
   }

   /** The keys, then count entries coded 0 up, columns to a row, in w x h cells from x, y. */
   private static int[][] at(int[][] keys, int count, int columns, int x, int y, int w, int h) {
      int[][] set = new int[keys.length + count][];
      System.arraycopy(keys, 0, set, 0, keys.length);
      for (int i = 0; i < count; ++i) {
         set[keys.length + i] = new int[]{x + w * (i % columns), y + h * (i / columns), w, h, i};
      }

      return set;
   }

   /** The keys, then count entries coded 0 up in rows of columns cells across the screen's middle. */
   private static int[][] withEntries(int[][] keys, int count, int columns) {
      int[][] set = new int[keys.length + count][];
      System.arraycopy(keys, 0, set, 0, keys.length);
      int width = 400 / columns;
      for (int i = 0; i < count; ++i) {
         set[keys.length + i] = new int[]{120 + width * (i % columns), 60 + 48 * (i / columns), width - 4, 44, i};
      }

      return set;
   }

   private static int maskOf(int keyCode) {
      if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
         return 1 << (keyCode - Canvas.KEY_NUM0);
      }

      switch (keyCode) {
         case -7:
            return 131072;
         case -6:
            return 65536;
         case -5:
            return 262144;
         case -4:
            return 32768;
         case -3:
            return 16384;
         case -2:
            return 8192;
         case -1:
            return 4096;
         case Canvas.KEY_POUND:
            return 2048;
         case Canvas.KEY_STAR:
            return 1024;
         default:
            return 0;
      }
   }

   public static void pressKey(int keyCode) {
      int mask = maskOf(keyCode);
      held |= mask;
      hit |= mask;
      heldTime = 0;
   }

   public static void releaseKey(int keyCode) {
      held &= ~maskOf(keyCode);
   }

   /** A touch presses the keys of mask; they stay down until released. */
   public static void press(int mask) {
      held |= mask;
      hit |= mask;
      touched |= mask;
      heldTime = 0;
   }

   public static void release(int mask) {
      held &= ~mask;
      touched &= ~mask;
   }

   /** Lets every key go. */
   public static void release() {
      held = 0;
      touched = 0;
      heldTime = 0;
   }

   /** Drops presses not yet handled. */
   public static void reset() {
      hit = 0;
      pressed = 0;
   }

   /** Called once per game step before the key tests. */
   public static void poll() {
      pressed = hit;
      hit = 0;
      if (held != 0) {
         ++heldTime;
      }
   }

   /** True in the first step after a key of mask went down. */
   public static boolean isPressed(int mask) {
      return (pressed & mask) != 0;
   }

   /** True while a key of mask is down. */
   public static boolean isHeld(int mask) {
      return (held & mask) != 0;
   }

   /** True while a key of mask has been down for at least frames steps. */
   public static boolean isRepeated(int mask, int frames) {
      return (held & mask) != 0 && heldTime >= frames;
   }

   /** A scripted press: the next poll reports the keys of mask pressed. */
   public static void setMask(int mask) {
      hit |= mask;
   }

   /** Forgets every state of the keys of mask. */
   public static void clearMask(int mask) {
      held &= ~mask;
      hit &= ~mask;
      pressed &= ~mask;
      touched &= ~mask;
   }

   public static boolean contains(int[] rect, int x, int y) {
      return x >= rect[0] && x <= rect[0] + rect[2] && y >= rect[1] && y <= rect[1] + rect[3];
   }

   /**
    * The finger left the screen at (x, y) over zone set set. Every key a touch still holds is let
    * go, wherever the finger left, so a finger that slid off its zone leaves no key down.
    */
   public static void touch(int x, int y, int set) {
      release(touched);
   }
}
