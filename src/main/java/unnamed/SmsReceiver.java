/*
 * Listens for text messages on an SMS port and passes each one to the application. open makes one
 * server connection and starts one reader thread, both kept for later calls; run blocks in receive
 * and forwards the sender address and text through reportMessage. close sets the exit flag and
 * closes the connection.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsReceiver implements Runnable {
   private JiminySMS app;
   private MessageConnection connection;
   private String url;
   private Thread runner;
   private boolean shouldExit;
   private static SmsReceiver instance = new SmsReceiver();

   public static SmsReceiver getInstance() {
      return instance;
   }

   private SmsReceiver() {
   }

   public final MessageConnection open(JiminySMS app, String port) {
      this.app = app;
      this.url = new StringBuffer().append("sms://:").append(port).toString();
      // A later call reuses the existing connection, even when the port differs.
      if (this.connection == null) {
         try {
            this.connection = (MessageConnection)Connector.open(this.url);
         } catch (IOException e) {
            app.showException(e);
            return null;
         }
      }

      if (this.runner == null) {
         this.runner = new Thread(this);
         this.runner.start();
      }

      return this.connection;
   }

   public final void close() {
      if (this.connection != null) {
         this.shouldExit = true;

         try {
            this.connection.close();
         } catch (IOException e) {
            this.app.showException(e);
         }

      }
   }

   public final void run() {
      if (this.connection != null) {
         try {
            Message msg = null;

            // The flag is checked only after receive returns; a receive failure, such as one from
            // the closed connection, ends the loop through the catch below. Messages that are not
            // text are skipped.
            while((msg = this.connection.receive()) != null && !this.shouldExit) {
               if (msg instanceof TextMessage) {
                  TextMessage tmsg = (TextMessage)msg;
                  this.app.reportMessage(false, msg.getAddress(), tmsg.getPayloadText());
               }
            }
         } catch (IOException e) {
         }

      }
   }
}
