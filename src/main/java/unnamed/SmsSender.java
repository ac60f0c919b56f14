/*
 * Sends one text to a queue of up to 20 addresses on a background thread. Callers fill the queue
 * with enqueue and then call send, which stores the connection, port and text and starts run; run
 * sends one message per queued address and then clears the sending flag. The queue stays filled
 * until clearQueue.
 */
package unnamed;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
   public int queueSize = 0;
   private JiminySMS app;
   private TextMessage message;
   private MessageConnection connection;
   private String port;
   private String[] addresses = new String[20];
   private boolean sending;
   private String payloadText;
   private static SmsSender instance = new SmsSender();

   public static SmsSender getInstance() {
      return instance;
   }

   private SmsSender() {
   }

   public final void clearQueue() {
      this.queueSize = 0;
   }

   public final void enqueue(String address) {
      // Addresses past the twentieth, and empty ones, are dropped without notice.
      if(this.queueSize < 20 && !StringUtil.isEmpty(address)) {
         this.addresses[this.queueSize++] = address;
      }

   }

   public final void send(JiminySMS app, MessageConnection connection, String port, String payloadText) {
      if(!this.sending) {
         this.app = app;
         this.connection = connection;
         this.payloadText = payloadText;
         this.port = port;
         // Set before the thread starts, so a second call right after this one is ignored too.
         this.sending = true;
         Thread thread = new Thread(this);
         thread.start();
      }

   }

   public final void run() {
      this.sending = true;

      for(int i = 0; i < this.queueSize; ++i) {
         try {
            String target = !StringUtil.isEmpty(this.port)?new StringBuffer().append(this.addresses[i]).append(":").append(this.port).toString():this.addresses[i];
            this.message = (TextMessage)this.connection.newMessage("text", new StringBuffer().append("sms://").append(target).toString());
            this.message.setPayloadText(this.payloadText);
            this.connection.send(this.message);
         } catch (Exception e) {
            this.app.showException(e);
         }
      }

      this.sending = false;
   }
}
