package unnamed;

/**
 * Told by SmsSender whether a message went out.
 */
public interface SendCallback {
   void onResult(boolean sent);
}
