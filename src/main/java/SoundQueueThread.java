/*
 * Runs a background loop that every 60 ms moves the queued sound ids, in order, into
 * GameMidlet.requestSound, where only the highest priority request survives for the frame loop.
 * While GameMidlet.soundsHalted is set, the queue is left untouched and haltSounds runs on each
 * pass.
 */
import java.util.Vector;

public final class SoundQueueThread extends Thread {

    private static Vector queue;
    static boolean running = false;
    private static boolean queueDirty = false;
    private static boolean idle = false;
    private static int loopCount = 0;

    public static void enqueue(final int value) {
        if (queue == null) {
            queue = new Vector(1, 1);
        }
        if (idle) {
            queueDirty = false;
        }
        final Vector queue2 = queue;
        final Integer obj = new Integer(value);
        queue2.addElement(obj);
    }

    public static void stopSound(final int n) {
        if (n < 0) {
            return;
        }
        GameMidlet.stopSound(n);
    }

    public final void run() {
        while (true) {
            try {
                while (true) {
                    ++loopCount;
                    idle = false;
                    running = true;
                    int size = 0;
                    if (queue != null) {
                        size = queue.size();
                    }
                    if (size > 0 && !GameMidlet.soundsHalted) {
                        // Only the ids counted before this loop are drained, so ids added
                        // meanwhile wait for the next pass.
                        for (int i = 0; i < size; ++i) {
                            GameMidlet.requestSound(((Integer) queue.elementAt(0)).intValue());
                            queue.removeElementAt(0);
                        }
                    }
                    if (GameMidlet.soundsHalted) {
                        GameMidlet.haltSounds();
                    }
                    idle = true;
                    sleep(60L);
                }
            }
            catch (Exception ex) {
            }
        }
    }
}
