package unnamed;

import javax.microedition.io.PushRegistry;

public final class PushRegistrar implements Runnable {
   private JiminySMS app;
   private Thread worker;
   private boolean shouldRegister;
   private String url;
   private boolean busy = false;
   private static PushRegistrar instance = new PushRegistrar();

   public static PushRegistrar getInstance() {
      return instance;
   }

   public final void register(JiminySMS app, String port, boolean shouldRegister) {
      this.app = app;
      this.url = new StringBuffer().append("sms://:").append(port).toString();
      this.shouldRegister = shouldRegister;
      if(this.worker == null) {
         this.worker = new Thread(this);
         this.busy = true;
         this.worker.start();
      }

      // wait until the worker thread has finished
      while(this.busy) {
         System.out.print(".");
      }

   }

   public final void run() {
      String[] connections = PushRegistry.listConnections(false);
      boolean registered = false;
      if(connections != null) {
         for(int i = 0; i < connections.length; ++i) {
            if(StringUtil.isEqual(connections[i], this.url)) {
               registered = true;
            }
         }
      }

      try {
         if(this.shouldRegister) {
            if(!registered) {
               // The application's class name is passed as the entry to launch, and the "*" filter
               // accepts messages from any sender.
               PushRegistry.registerConnection(this.url, this.app.getClass().getName(), "*");
            }
         } else if(registered) {
            PushRegistry.unregisterConnection(this.url);
         }
      } catch (Exception e) {
      } finally {
         // A later call, such as one that removes this registration, starts a new worker.
         this.worker = null;
         // Clearing busy here, even after a failure, ends the wait loop in register.
         this.busy = false;
      }

   }
}
