/**
 * Runs GameScene.startState(index) on a thread that the constructor starts. GameScene.pendingLoad
 * refers to it until that call returns, and the static progress value starts at 0.
 */
public final class Throttle extends Thread {
   int index = -1;
   static int progress = 0;

   public Throttle(int index) {
      GameScene.pendingLoad = this;
      this.index = index;
      progress = 0;
      this.start();
   }

   public final void run() {
      GameScene.startState(this.index);
      GameScene.pendingLoad = null;
   }

   public static void setProgress(int value) {
      progress = value;
      Thread.yield();
   }
}
