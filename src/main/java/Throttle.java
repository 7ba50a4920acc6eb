public final class Throttle extends Thread {
   int index = -1;
   static int priority = 0;

   public Throttle(int index) {
      GameScene.pendingLoad = this;
      this.index = index;
      priority = 0;
      this.start();
   }

   public final void run() {
      GameScene.startState(this.index);
      GameScene.pendingLoad = null;
   }

   public static void throttle(int value) {
      priority = value;
      Thread.yield();
   }
}
