/*
 * Sends a text message on a worker thread each time another thread notifies this object. Each
 * constructor first looks up the wireless messaging Message class, so a device without that API
 * gets ClassNotFoundException before any thread starts, and then starts the worker. The worker
 * builds the address from addressPrefix and a number, sends through a MessageConnection, closes it
 * and reports the outcome to the listener.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
   private SendCallback listener = null;
   /**
    * Read by the worker while it holds this object's monitor, which setPrefix also takes.
    */
   private String addressPrefix;
   private boolean sending = false;
   private Thread worker = null;

   public SmsSender() throws ClassNotFoundException {
      Class.forName("javax.wireless.messaging.Message");
      this.listener = null;
      if (this.worker == null) {
         this.worker = new Thread(this);
         this.worker.start();
      }

   }

   public SmsSender(SendCallback listener) throws ClassNotFoundException {
      Class.forName("javax.wireless.messaging.Message");
      this.listener = listener;
      if (this.worker == null) {
         this.worker = new Thread(this);
         this.worker.start();
      }

   }

   public final synchronized void setPrefix(String prefix) {
      this.addressPrefix = prefix;
   }

   public final void run() {
      while (true) {
         synchronized (this) {
            try {
               // wait releases the monitor until a notify on this object; exceptions from waiting
               // are ignored and the worker goes on.
               this.wait();
            } catch (Exception e) {
            }

            int length;
            String number;
            if ((length = ((String) null).length()) >= 3 && ((String) null).substring(0, 3).equals("+86")) {
               number = ((String) null).substring(3);
            } else if (length > 0 && ((String) null).substring(0, 1).equals("+")) {
               number = ((String) null).substring(1);
            } else {
               number = null;
            }

            MessageConnection connection = null;
            try {
               String address = (new StringBuffer()).append(this.addressPrefix).append(number).toString();
               boolean sent = false;

               try {
                  connection = (MessageConnection) Connector.open(address);
                  TextMessage message = (TextMessage) connection.newMessage("text");
                  message.setAddress(address);
                  message.setPayloadText(null);
                  connection.send(message);
                  sent = true;
               } catch (Exception e) {
                  System.out.println(e.getMessage());
               } finally {
                  // The connection is closed and the listener gets sent, which stays false if any
                  // step before the send completed threw.
                  if (connection != null) {
                     connection.close();
                  }

                  if (this.listener != null) {
                     this.listener.onResult(sent);
                  }
               }
            } catch (IOException e) {
               System.out.println(e.getMessage());
            } catch (Exception e) {
               System.out.println(e.getMessage());
            } finally {
               // Reset on every exit from the attempt; since the whole pass runs under the
               // monitor, setPrefix blocks until it finishes.
               this.sending = false;
            }
         }
      }
   }
}
