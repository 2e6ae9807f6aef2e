package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * A stand-in for the operator billing SDK, which this tree does not hold. It charges nothing and
 * always answers unpaid.
 */
public final class Dialogs {
   /** Read by showPayDialog; no code of the program sets it, so the answer stays unpaid. */
   static boolean answer;

   public static boolean showPayDialog(MIDlet midlet, Displayable canvas, String text, String service,
         String country, String code, String count, int price) {
      return answer;
   }

   public static void showMessage(String code, int type) {
   }
}
