/*
 * Runs a MIDlet whose frame loop reschedules itself through Display.callSerially, with frames at
 * least 60 ms apart, and drives Achievements and GameScene on each frame. It saves byte data and
 * three settings bytes in single-record RMS stores named RECSTR plus a number. Rows of soundTable
 * describe sounds. playSound filters a request by settings and flags, then either queues it on
 * SoundQueueThread or stores it in pendingSound through requestSound, and run() later starts it.
 * playerUpdate receives Player events and marks interrupted sounds for resuming, or replays or
 * chains sounds that finished. pauseApp saves menu state and halts sounds, and resumeGame restores
 * them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * One instance, registered by the constructor, serves as the PlayerListener for every Player built
 * in loadSound and as the Runnable that each frame hands to callSerially.
 */
public class GameMidlet extends MIDlet implements Runnable, PlayerListener {

    public static GameMidlet instance;
    /**
     * Makes startApp initialise once, so a startApp call after a pause does not rebuild the canvas
     * or start a second frame loop.
     */
    private static boolean started;
    private static Canvas canvas;
    public static boolean paused = false;
    public static int frameCount = 0;
    /**
     * Start time of the previous frame, used by run() to keep frames at least 60 ms apart.
     */
    private static long lastFrameTime = 0;
    /**
     * Set by pauseApp when a load is pending; run() then calls pauseApp itself once scene is not
     * 12 and the game is not already paused.
     */
    static boolean pauseRequested = false;
    /**
     * Flips every 10 frames in run().
     */
    private static boolean blink = false;
    /**
     * Remembers that AudioControl had its pending flag set when pauseApp cleared it, so that
     * resumeGame can set it again.
     */
    private static boolean menuWasShown = false;
    static boolean continueRequested = false;
    public static int imageIndex;
    public static int imageStep;
    public static int splashColor;
    public static int splashTimer;
    public static Image image;
    public static long startTime = 0;
    /**
     * End time of the last frame, or -1 before the first frame; run() treats a gap of more than
     * 2000 ms as an interruption and pauses.
     */
    private static long lastIdleTime = -1;
    public static boolean ready = false;
    public static int level = 0;
    /**
     * Current scene id as passed to setScene; pauseApp and run() test it to decide how to pause.
     */
    static int scene = -1;
    /**
     * False while GameScene.enterScene runs inside setScene, so render does not paint a scene that
     * is only partly set up.
     */
    static boolean drawEnabled = false;
    /**
     * Result of the last record access: 0 on success, -1 on any error, -2 when free space is short
     * or the store was not found on write.
     */
    private static int recordStatus = 0;
    /**
     * Reused by resetOutput: callers write through outStream, and saveRecord stores whatever the
     * buffer holds.
     */
    static ByteArrayOutputStream outBuffer;
    static DataOutputStream outStream;
    /**
     * Set by loadRecord, or null when the record could not be read.
     */
    static ByteArrayInputStream inBuffer;
    static DataInputStream inStream;
    // Columns: id, file number, MIME type index, priority, flags, random group, follow-up sound, (unused), stop group
    private static int[][] soundTable = null;
    /**
     * One entry per soundTable row; a row that shares a file with another row leaves its own entry
     * null and uses that row's Player through playerSlots[row][2].
     */
    private static Object players[];
    // Per slot: sound id, file number, index of the player in use
    private static int playerSlots[][];
    // -1 unused, 0 playing, 1 stopped, 2 finished, 3 interrupted (to resume), 4 requested
    private static byte[] playerStates;
    private static int playerOrder[];
    /**
     * Sound id to replay in resumeGame for rows whose state is 3.
     */
    private static int[] resumeIndex;
    private static long playerTimes[];
    private static int soundCount = 0;
    /**
     * Sound id that run() starts on the next frame, or -1 when none; requestSound keeps only the
     * higher priority request.
     */
    private static int pendingSound = -1;
    /**
     * Set by haltSounds; while true, requestSound drops every request and SoundQueueThread holds
     * its queue. resumeGame clears it.
     */
    public static boolean soundsHalted = false;
    /**
     * Indexed by column 2 of soundTable to give the content type for Manager.createPlayer.
     */
    private static String[] mimeTypes = new String[]{"audio/midi", "audio/amr", "audio/x-wav", "audio/mpeg", "", "audio/mmf", "", "audio/x-wav", "audio/aac", "audio/mp4", "audio/amr-wb"};
    private static SoundQueueThread soundThread;
    /**
     * Three 0/1 bytes kept in record store 1; index 0 gates flag-0x8 sounds, index 1 the other
     * sounds.
     */
    private static byte[] settings = new byte[3];

    /**
     * Opens without creating, so any exception, a missing store included, gives false; a store
     * that exists but is empty still gives true.
     */
    public static final boolean recordExists(final int n) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("RECSTR" + n, false);
        } catch (Exception ex) {
            return false;
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
        return true;
    }

    /**
     * Removes record 1 when the store holds exactly one record, then deletes the whole store;
     * every failure is ignored.
     */
    public static final void deleteRecord(final int n) {
        if (!recordExists(n)) {
            return;
        }
        try {
            RecordStore recordStore;
            if ((recordStore = RecordStore.openRecordStore("RECSTR" + n, false)).getNumRecords() == 1) {
                recordStore.deleteRecord(1);
            }
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore("RECSTR" + n);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the bytes of record 1, or null when the store or record is missing, and sets
     * recordStatus to 0 or -1.
     */
    private static byte[] readRecord(final int n) {
        byte[] record = null;
        RecordStore open = null;
        recordStatus = -1;
        try {
            record = (open = RecordStore.openRecordStore("RECSTR" + n, false)).getRecord(1);
            recordStatus = 0;
        } catch (Exception ex) {
            record = null;
            recordStatus = -1;
        }
        if (open != null) {
            try {
                open.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
        return record;
    }

    /**
     * Writes array as record 1, creating the store if needed, and returns the new recordStatus.
     */
    private static int writeRecord(final int n, final byte[] array) {
        RecordStore openRecordStore = null;
        boolean b = false;
        recordStatus = 0;
        try {
            // An empty store first gets a one-byte placeholder so that record id 1 exists for
            // setRecord; b marks that placeholder, so array must hold at least one byte.
            if ((openRecordStore = RecordStore.openRecordStore("RECSTR" + n, true)).getNumRecords() < 1) {
                openRecordStore.addRecord(array, 0, 1);
                b = true;
            }
            // Requires free space of twice the data size: for example, the 3-byte settings need 6
            // free bytes, or the write is skipped with status -2.
            if (openRecordStore.getSizeAvailable() < (array.length << 1)) {
                recordStatus = -2;
            } else {
                openRecordStore.setRecord(1, array, 0, array.length);
                b = false;
            }
        } catch (RecordStoreNotFoundException ex) {
            recordStatus = -2;
        } catch (Exception ex2) {
            recordStatus = -1;
        }
        if (openRecordStore != null) {
            try {
                openRecordStore.closeRecordStore();
                // When the store was new and the real write did not happen, deleting it keeps a
                // one-byte placeholder from being read back later as data.
                if (b) {
                    deleteRecord(n);
                }
            } catch (Exception ex3) {
            }
        }
        return recordStatus;
    }

    /**
     * Clears the shared buffer but keeps the same DataOutputStream wrapped around it, so data
     * written to outStream after this call lands in outBuffer.
     */
    public static void resetOutput() {
        if (outBuffer == null) {
            outBuffer = new ByteArrayOutputStream();
        } else {
            outBuffer.reset();
        }
        if (outStream == null) {
            outStream = new DataOutputStream(outBuffer);
        }
    }

    /**
     * An empty buffer writes nothing, which leaves any earlier record for n unchanged.
     */
    public static void saveRecord(final int n) {
        if (outBuffer == null) {
            return;
        }
        final byte[] byteArray = outBuffer.toByteArray();
        final int length;
        if ((length = byteArray.length) > 0) {
            writeRecord(n, byteArray);
        }
    }

    /**
     * Also resets the output buffer. When the record is missing, inStream stays null, and callers
     * must check it before reading.
     */
    public static void loadRecord(final int n) {
        resetOutput();
        inBuffer = null;
        inStream = null;
        final byte[] record;
        if ((record = readRecord(n)) != null) {
            inBuffer = new ByteArrayInputStream(record);
            inStream = new DataInputStream(inBuffer);
        }
    }

    /**
     * n is a row index. A row that already has a file number is left as it is; otherwise it reuses
     * a Player already loaded for the same file, or creates and prefetches a new one.
     */
    private static void loadSound(final int n) {
        if (n < 0) {
            return;
        }
        final int n2 = soundTable[n][0];
        final int n3 = soundTable[n][1];
        final int n4 = soundTable[n][2];
        boolean b = true;
        if (playerSlots[n][1] != -1) {
            b = false;
        }
        if (b) {
            // Share an already loaded player for the same file
            for (int i = 0; i < soundCount; ++i) {
                if (playerSlots[i][1] == n3) {
                    b = false;
                    playerSlots[n][0] = n2;
                    playerSlots[n][1] = playerSlots[i][1];
                    playerSlots[n][2] = i;
                    break;
                }
            }
        }
        if (!b) {
            return;
        }
        // Pads the file number to two digits: file 7 gives "/07.snd" and file 20 gives "/20.snd".
        String string = "";
        if (n3 < 10) {
            string = "0";
        }
        final String string2 = "/" + string + n3 + ".snd";
        final String s = mimeTypes[n4];
        InputStream o = null;
        try {
            o = instance.getClass().getResourceAsStream(string2);
            // If creation or prefetch throws, the row's file number stays -1, and a later
            // loadSound call for this row can try again.
            players[n] = Manager.createPlayer(o, s);
            final Player player;
            (player = (Player) players[n]).prefetch();
            player.addPlayerListener(instance);
            players[n] = player;
            // Column 0 holds the sound id, column 1 the file number and column 2 the index of the
            // players entry in use, here the row's own.
            playerSlots[n][0] = n2;
            playerSlots[n][2] = n;
            playerSlots[n][1] = n3;
        } catch (Exception ex) {
        } finally {
            try {
                if (o != null) {
                    o.close();
                }
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * n is a sound id. The shared Player is stopped, and the row's state becomes 1. Without flag
     * 0x2 the Player is also closed and every row that shares it is unlinked, so the next play
     * loads it again.
     */
    public static void stopSound(final int n) {
        if (n < 0) {
            return;
        }
        final int soundIndex = findSoundIndex(n);
        final int n2;
        if ((n2 = playerSlots[soundIndex][2]) < 0) {
            return;
        }
        final Player player = (Player) players[n2];
        try {
            // State 0 is Player.CLOSED, so a closed Player is neither stopped nor closed a second
            // time.
            if (player.getState() != 0) {
                player.stop();
            }
        } catch (Exception ex) {
        }
        playerStates[soundIndex] = 1;
        final boolean b;
        if (!(b = ((soundTable[soundIndex][4] & 0x2) != 0x0))) {
            try {
                if (player.getState() != 0) {
                    player.close();
                }
            } catch (Exception ex2) {
            }
            players[n2] = null;
            // All rows that pointed at this Player lose their file and player index, because they
            // shared the same object.
            for (int i = 0; i < soundCount; ++i) {
                if (playerSlots[i][2] == n2) {
                    playerSlots[i][1] = -1;
                    playerSlots[i][2] = -1;
                }
            }
            playerStates[soundIndex] = -1;
        }
    }

    /**
     * Maps the Player back to its players index, then to the first slot using that index, and from
     * it to the slot's sound id n2 and its row n3. Events from a Player with no matching slot are
     * ignored.
     */
    public void playerUpdate(final Player player, final String s, final Object o) {
        int n = -1;
        for (int i = 0; i < soundCount; ++i) {
            if (player == (Player) players[i]) {
                n = i;
                break;
            }
        }
        int n2 = -1;
        int n3 = -1;
        for (int j = 0; j < soundCount; ++j) {
            if (n == playerSlots[j][2]) {
                n2 = playerSlots[j][0];
                n3 = findSoundIndex(n2);
                break;
            }
        }
        if (n3 < 0) {
            return;
        }
        // A stop while the sound is playing or requested marks it interrupted (state 3) and keeps
        // its id, so resumeGame can replay it.
        if (s == "stopped") {
            if (playerStates[n3] == 0 || playerStates[n3] == 4) {
                final int n4 = playerSlots[n3][0];
                resumeIndex[n3] = n4;
                playerStates[n3] = 3;
            }
        }
        else if (s == "endOfMedia") {
            // Releases the finished sound, then either chains it, replays it or reports the end to
            // GameScene.
            releaseSound(n2);
            playerStates[n3] = 2;
            final int n5 = n3;
            final boolean b = false;
            final int n6 = playerSlots[n5][0];
            boolean b2 = b;
            if (n5 >= 0) {
                final boolean b3 = (soundTable[n5][4] & 0x8) == 0x8;
                final boolean b4 = playerStates[n5] == 2;
                int n7 = n6;
                // A positive follow-up column chains to another sound and skips the rest: when id
                // 0 ends, id 1 plays, because row 0 holds 1 in column 6.
                if (soundTable[n5][6] > 0) {
                    playerStates[n5] = 2;
                    playSound(soundTable[n5][6]);
                    return;
                }
                // Flag-0x8 sounds start again when they finish. The candidates are the other
                // members of the same random group, and one is picked at random only when there
                // are at least two; otherwise the same sound replays.
                if (b3 && b4) {
                    n7 = n6;
                    if (soundTable[n5][5] >= 0) {
                        // Pick another sound of the same random group
                        final int n8 = soundTable[n5][5];
                        final Vector<Integer> vector = new Vector<Integer>(1, 1);
                        for (int k = 0; k < soundCount; ++k) {
                            if (soundTable[n5][5] >= 0) {
                                if (soundTable[k][5] == n8 && n6 != soundTable[k][0]) {
                                    vector.addElement(new Integer(soundTable[k][0]));
                                }
                            }
                        }
                        int n9;
                        if ((n9 = vector.size()) > 1) {
                            int n10 = n6;
                            while (n10 == n6) {
                                n10 = MathUtil.random(n9);
                                n10 = (int) vector.elementAt(n10);
                            }
                            n7 = n10;
                        }
                    }
                    if (n7 < 0) {
                        n7 = soundTable[n5][0];
                    }
                    playerStates[n5] = 2;
                    playSound(n7);
                    b2 = true;
                }
                // Only sounds without flag 0x8 report their end, so a sound that replays never
                // calls GameScene.onSoundEnd.
                if (!b3) {
                    GameScene.onSoundEnd(n6);
                }
            }
        }
    }

    /**
     * Builds soundTable from the literal rows, keeping those whose resource exists. It allocates
     * the per-row arrays once and resets every slot. Then it preloads rows with flag 0x1 and
     * starts SoundQueueThread when a row has flag 0x4.
     */
    public static void initSounds() {
        int n = 0;
        final int[][] array;
        final int[] available = new int[(array = new int[][]{ { 0, 0, 0, 1, 64, -1, 1, 4464, 0 }, { 1, 1, 0, 1, 8, -1, -1, 32732, 0 }, { 2, 2, 0, 2, 8, -1, -1, 51317, 0 }, { 3, 3, 0, 2, 8, -1, -1, 60503, 0 }, { 4, 4, 0, 2, 8, -1, -1, 48377, 0 }, { 5, 5, 0, 2, 8, -1, -1, 77744, 0 }, { 6, 6, 0, 2, 8, -1, -1, 53372, 0 }, { 7, 7, 0, 2, 8, -1, -1, 40869, 0 }, { 8, 10, 0, 10, 64, -1, -1, 5917, 0 }, { 9, 11, 0, 10, 64, -1, -1, 6988, 0 }, { 10, 12, 0, 10, 64, -1, -1, 5938, 0 }, { 11, 20, 0, 7, 0, -1, -1, 551, 1 }, { 12, 21, 0, 8, 0, -1, -1, 1035, 1 }, { 13, 22, 0, 9, 0, -1, -1, 2458, 1 }, { 14, 23, 0, 9, 0, -1, -1, 1409, 1 }, { 15, 24, 0, 9, 0, -1, -1, 4061, 1 }, { 16, 25, 0, 6, 0, -1, -1, 3007, 1 }, { 17, 26, 0, 5, 0, -1, -1, 312, 1 }, { 18, 26, 0, 5, 0, -1, -1, 312, 1 }, { 19, 26, 0, 5, 0, -1, -1, 312, 1 }, { 20, 29, 0, 8, 0, -1, -1, 1955, 1 }, { 21, 30, 0, 5, 0, -1, -1, 3122, 1 }, { 22, 31, 0, 7, 0, -1, -1, 1188, 1 }, { 23, 32, 0, 7, 0, -1, -1, 940, 1 }, { 24, 32, 0, 7, 0, -1, -1, 940, 1 }, { 25, 32, 0, 9, 0, -1, -1, 940, 1 } }).length];
        // Keep only the sounds whose resource file is present
        for (int i = 0; i < array.length; ++i) {
            String string;
            if (array[i][1] < 10) {
                string = "/0" + array[i][1] + ".snd";
            }
            else {
                string = "/" + array[i][1] + ".snd";
            }
            final InputStream in;
            // The path is absolute, so it resolves the same through the String class; only whether
            // the resource exists matters, so the stream is closed at once.
            if ((in = "".getClass().getResourceAsStream(string)) == null) {
                available[i] = 0;
            }
            else {
                available[i] = 1;
                ++n;
                try {
                    in.close();
                }
                catch (Exception ex) {
                }
            }
        }
        // Once a file is missing, row indices no longer equal sound ids, which is why other
        // methods look rows up through findSoundIndex.
        soundTable = new int[n][9];
        int index = 0;
        for (int j = 0; j < array.length; ++j) {
            if (available[j] == 1) {
                System.arraycopy(array[j], 0, soundTable[index], 0, array[j].length);
                ++index;
            }
        }
        soundCount = soundTable.length;
        // The arrays are allocated only on the first call and are sized by that call's soundCount.
        if (players == null) {
            players = new Object[soundCount];
            playerSlots = new int[soundCount][4];
            playerStates = new byte[soundCount];
            resumeIndex = new int[soundCount];
            playerTimes = new long[soundCount];
            playerOrder = new int[soundCount];
        }
        for (int k = 0; k < soundCount; ++k) {
            playerSlots[k][0] = -1;
            playerSlots[k][1] = -1;
            playerSlots[k][2] = -1;
            playerStates[k] = -1;
            playerOrder[k] = -1;
            resumeIndex[k] = -1;
            playerTimes[k] = -1L;
            players[k] = null;
        }
        System.gc();
        boolean b = false;
        for (int l = 0; l < soundCount; ++l) {
            final boolean b2 = (soundTable[l][4] & 0x4) == 0x4;
            final boolean b3;
            final boolean b4 = (b3 = ((soundTable[l][4] & 0x1) == 0x1)) && players[l] == null;
            if (b4) {
                loadSound(l);
            }
            if (b2) {
                b = true;
            }
        }
        if (b && soundThread == null) {
            (soundThread = new SoundQueueThread()).start();
        }
    }

    /**
     * n is a sound id. Nothing plays when both settings are off. Unless flag 0x40 is set, flag-0x8
     * sounds need setting 0 and the others need setting 1: with the defaults {0,1,1}, id 1 (flags
     * 8) is silent while id 11 (flags 0) plays.
     */
    public static void playSound(final int n) {
        if (n < 0) {
            return;
        }
        final int soundIndex;
        if ((soundIndex = findSoundIndex(n)) < 0) {
            return;
        }
        final int n2 = soundTable[soundIndex][4];
        if (!isSettingOn(0) && !isSettingOn(1)) {
            return;
        }
        if ((n2 & 0x40) == 0x0) {
            if ((n2 & 0x8) == 0x8 && !isSettingOn(0)) {
                return;
            }
            if ((n2 & 0x8) == 0x0 && !isSettingOn(1)) {
                return;
            }
        }
        final boolean b = (n2 & 0x4) == 0x4;
        int n3 = n;
        // A random group may swap in any of its members, the requested sound included.
        if (soundTable[soundIndex][5] >= 0) {
            final Vector<Integer> vector = new Vector<Integer>(1, 1);
            final int n4 = soundTable[soundIndex][5];
            for (int i = 0; i < soundCount; ++i) {
                if (soundTable[soundIndex][5] >= 0 && soundTable[i][5] == n4) {
                    vector.addElement(new Integer(soundTable[i][0]));
                }
            }
            int n5;
            if ((n5 = vector.size()) > 1) {
                n5 = MathUtil.random(n5);
                n3 = (int) vector.elementAt(n5);
            }
        }
        final int n6 = n3;
        boolean b2 = true;
        // A row already playing (state 0) is not requested again. Otherwise the id goes to the
        // queue thread for flag 0x4 sounds, or straight to requestSound, and the row is marked
        // requested (state 4).
        if (playerStates[soundIndex] == 0) {
            b2 = false;
        }
        if (b2) {
            if (b) {
                // Starts a new queue thread when none has yet set running.
                if (!SoundQueueThread.running) {
                    (soundThread = new SoundQueueThread()).start();
                }
                SoundQueueThread.enqueue(n6);
            }
            else {
                requestSound(n6);
            }
            if (playerStates[soundIndex] != 0) {
                playerStates[soundIndex] = 4;
            }
        }
    }

    /**
     * Both branches stop the sound by id, since SoundQueueThread.stopSound forwards to stopSound;
     * ids below zero, and ids found in neither the slots nor the table, are ignored.
     */
    private static void releaseSound(final int n) {
        if (n < 0) {
            return;
        }
        final int soundIndex;
        if ((soundIndex = findSoundIndex(n)) < 0) {
            return;
        }
        if ((soundTable[soundIndex][4] & 0x4) == 0x4) {
            SoundQueueThread.stopSound(n);
        }
        else {
            stopSound(n);
        }
    }

    /**
     * Uses each slot's loaded id, so rows never loaded hold -1 and releaseSound skips them.
     */
    public static void releaseAllSounds() {
        for (int i = 0; i < soundCount; ++i) {
            final int n = playerSlots[i][0];
            releaseSound(n);
        }
    }

    /**
     * Releases every loaded sound that shares column 8 with n. For example, stopping id 13
     * releases ids 11 to 25, which form group 1, but not ids 0 to 10.
     */
    public static void stopSoundGroup(final int n) {
        if (n < 0) {
            return;
        }
        final int soundIndex;
        if ((soundIndex = findSoundIndex(n)) < 0) {
            return;
        }
        final int n2 = soundTable[soundIndex][8];
        for (int i = 0; i < soundCount; ++i) {
            if (soundTable[i][8] == n2) {
                final int n3 = playerSlots[i][0];
                releaseSound(n3);
            }
        }
    }

    /**
     * The new id replaces the pending one only with a strictly higher priority (column 3). If id
     * 11 (priority 7) is pending, id 13 (priority 9) replaces it, while id 17 (priority 5) or
     * another priority-7 id is dropped.
     */
    public static void requestSound(final int pendingSound) {
        if (soundsHalted) {
            return;
        }
        boolean b = true;
        // A request only replaces the pending one if it has a higher priority
        if (GameMidlet.pendingSound >= 0) {
            final int soundIndex = findSoundIndex(GameMidlet.pendingSound);
            final int soundIndex2 = findSoundIndex(pendingSound);
            if (soundTable[soundIndex2][3] <= soundTable[soundIndex][3]) {
                b = false;
            }
        }
        if (b) {
            GameMidlet.pendingSound = pendingSound;
        }
    }

    /**
     * Releases every sound that is playing or requested. Sounds with flag 0x8 or 0x20 are kept as
     * state 3 with their id in resumeIndex, so resumeGame can restart them. SoundQueueThread calls
     * this on each pass while soundsHalted is set.
     */
    public static void haltSounds() {
        if (!soundsHalted) {
            System.currentTimeMillis();
        }
        soundsHalted = true;
        for (int i = 0; i < soundCount; ++i) {
            if (playerStates[i] == 0 || playerStates[i] == 4) {
                final int n;
                releaseSound(n = playerSlots[i][0]);
                if ((soundTable[findSoundIndex(n)][4] & 0x8) == 0x8 || (soundTable[findSoundIndex(n)][4] & 0x20) == 0x20) {
                    final int n2 = n;
                    resumeIndex[i] = n2;
                    playerStates[i] = 3;
                }
            }
        }
    }

    /**
     * Maps a sound id to a row index. It first checks the ids of loaded slots, then the id column
     * of soundTable, and returns -1 when neither matches.
     */
    public static int findSoundIndex(final int n) {
        int n2 = -1;
        for (int i = 0; i < soundCount; ++i) {
            if (playerSlots[i][0] == n) {
                n2 = i;
                break;
            }
        }
        if (n2 == -1) {
            for (int j = 0; j < soundCount; ++j) {
                if (soundTable[j][0] == n) {
                    n2 = j;
                    return n2;
                }
            }
        }
        return n2;
    }

    /**
     * A missing store gets the defaults {0,1,1}, which are saved at once. A record that cannot be
     * read or is not three bytes long becomes all zeros in memory only.
     */
    public static void loadSettings() {
        if (recordExists(1)) {
            settings = readRecord(1);
            if (settings == null || settings.length != 3) {
                settings = new byte[3];
            }
        }
        else {
            settings[0] = 0;
            settings[1] = 1;
            settings[2] = 1;
            saveSettings();
        }
    }

    public static void saveSettings() {
        writeRecord(1, settings);
    }

    /**
     * Accepts only the values 0 and 1. Turning either of indices 0 and 1 on turns the other off:
     * from {0,1,1}, setSetting(0,1) gives {1,0,1}. Nothing is saved until saveSettings runs.
     */
    public static void setSetting(final int n, final int n2) {
        if (n < -1 || n >= settings.length) {
            return;
        }
        if (n2 != 0 && n2 != 1) {
            return;
        }
        if (n == 0 && n2 == 1) {
            settings[1] = 0;
        }
        else if (n == 1 && n2 == 1) {
            settings[0] = 0;
        }
        settings[n] = (byte) n2;
    }

    /**
     * True only when the stored byte is exactly 1.
     */
    public static boolean isSettingOn(final int n) {
        if (n < -1 || n >= settings.length) {
            return false;
        }
        if (settings[n] == 1) {
            return true;
        }
        return false;
    }

    public GameMidlet() {
        instance = this;
    }

    /**
     * Releases every sound before notifying the platform that the MIDlet is destroyed.
     */
    public void destroyApp(final boolean b) {
        releaseAllSounds();
        this.notifyDestroyed();
    }

    /**
     * Resets the menu cursor. When no load is pending and the scene is above 4 and not 6, 8 or 10,
     * it saves the menu state and shows results once, moves the AudioControl pending flag into
     * menuWasShown and halts sounds. In every other case it releases all sounds without keeping
     * any for resume.
     */
    public void pauseApp() {
        GameScene.menuCursorX = 0;
        GameScene.menuCursorY = 0;
        if (GameScene.pendingLoad == null && scene != 10 && scene > 4 && scene != 6 && scene != 8) {
            // The check on paused keeps a second pause from overwriting the menu state saved by
            // the first.
            if (GameScene.world != null && !paused) {
                GameScene.savedMenuOpen = GameScene.menuOpen;
                GameScene.savedMenuBox = GameScene.menuBox;
                GameScene.savedMenuList = GameScene.menuList;
                GameScene.savedMenuScrollSpeed = GameScene.menuScrollSpeed;
                GameScene.savedMenuScroll = GameScene.menuScroll;
                GameScene.savedShowingResults = GameScene.world.showingResults;
                GameScene.world.showResults();
            }
            paused = true;
            if (AudioControl.isPending()) {
                AudioControl.clearPending();
                menuWasShown = true;
            }
            if (isSettingOn(0) || isSettingOn(1)) {
                haltSounds();
            }
        }
        else {
            // A pending load with a nonzero index defers the pause, and run() retries it through
            // pauseRequested.
            if (GameScene.pendingLoad != null && GameScene.pendingLoad.index != 0) {
                pauseRequested = true;
            }
            releaseAllSounds();
        }
    }

    /**
     * Runs the setup only on the first call. The screen size is set before SpriteStore loads its
     * index table, and the settings are loaded before scene 1 is entered. Any failure during setup
     * destroys the MIDlet.
     */
    protected void startApp() {
        if (!started) {
            try {
                started = true;
                final GameMidlet instance;
                try {
                    instance = this;
                    canvas = (Canvas) Class.forName("GameView").newInstance();
                    Display.getDisplay(instance).setCurrent(canvas);
                    SpriteStore.screenWidth = canvas.getWidth();
                    SpriteStore.screenHeight = canvas.getHeight();
                    SpriteStore.loadIndexTable();
                    loadSettings();
                    MathUtil.setInitialMode(0);
                    MathUtil.setLevel(3);
                    setScene(1);
                }
                catch (Exception ex) {
                    this.destroyApp(false);
                    return;
                }
                // The first frame runs directly, and every frame after it is scheduled by the
                // previous run() through callSerially.
                this.run();
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }

    /**
     * Clears the halt and replays the interrupted sound of the highest row index, if any.
     * Otherwise, when setting 0 is on, it plays id 1 while there is no GameScene player and
     * AudioControl's state is not 5, or else the world's musicId. It then restores the
     * AudioControl flag and the menu state that pauseApp saved.
     */
    static void resumeGame() {
        soundsHalted = false;
        int n2;
        int n = n2 = -1;
        for (int i = 0; i < soundCount; ++i) {
            if (playerStates[i] == 3) {
                if ((n = resumeIndex[i]) > -1) {
                    n2 = n;
                }
            }
        }
        if (n2 > -1) {
            playSound(n2);
        }
        else if (isSettingOn(0)) {
            if (GameScene.player == null) {
                if (AudioControl.getState() != 5) {
                    playSound(1);
                }
            }
            else {
                playSound(GameScene.world.musicId);
            }
        }
        if (menuWasShown) {
            AudioControl.setPending();
        }
        else {
            AudioControl.clearPending();
        }
        GameScene.cheatCode = 0;
        Achievements.resetSlots();
        // The menu state is restored only after a pause that saved it, because pauseApp saves it
        // only when the world exists and the game was not already paused.
        if (GameScene.world != null && paused) {
            GameScene.menuBox = GameScene.savedMenuBox;
            GameScene.menuList = GameScene.savedMenuList;
            GameScene.menuScrollSpeed = GameScene.savedMenuScrollSpeed;
            GameScene.menuScroll = GameScene.savedMenuScroll;
            GameScene.menuOpen = GameScene.savedMenuOpen;
            GameScene.world.showingResults = GameScene.savedShowingResults;
        }
        paused = false;
        menuWasShown = false;
    }

    /**
     * Paces frames: if the previous frame started 25 ms ago, it sleeps 35 ms first. It then runs
     * any deferred pause, updates achievements and the scene, starts the pending sound and checks
     * for a long gap. Finally it repaints and schedules itself again.
     */
    public void run() {
        final long n;
        if ((n = System.currentTimeMillis() - lastFrameTime) < 60L) {
            try {
                Thread.sleep(60L - n);
            }
            catch (Exception ex) {
            }
        }
        lastFrameTime = System.currentTimeMillis();
        if (started) {
            if (pauseRequested && scene != 12 && !paused) {
                pauseApp();
                pauseRequested = false;
            }
            ++frameCount;
            if (frameCount % 10 == 0) {
                blink = !blink;
            }
            Achievements.updateStates();
            GameScene.update();
            // A pending sound starts only when its priority is above that of every playing sound;
            // with nothing playing, the maximum stays at Integer.MIN_VALUE, so any sound passes.
            if (pendingSound >= 0) {
                int n3 = Integer.MIN_VALUE;
                final int n4 = pendingSound;
                final int soundIndex;
                if ((soundIndex = findSoundIndex(n4)) >= 0) {
                    // Highest priority among the sounds currently playing
                    for (int i = 0; i < soundCount; ++i) {
                        if (playerStates[i] == 0 && n3 < soundTable[i][3]) {
                            n3 = soundTable[i][3];
                        }
                    }
                    boolean b = false;
                    if (soundIndex >= 0) {
                        b = (soundTable[soundIndex][3] > n3);
                    }
                    if (b) {
                        final int soundIndex3;
                        if ((soundIndex3 = findSoundIndex(n4)) >= 0) {
                            final int priority = soundTable[soundIndex3][3];
                            final boolean resumable = (soundTable[soundIndex3][4] & 0x20) == 0x20;
                            // Candidates are rows of lower priority that are playing or requested,
                            // plus every finished row (state 2). A row with flag 0x10 qualifies
                            // only when its 0x8 flag matches the new sound's 0x20 flag, and the
                            // first qualifying row that is not the pending sound already playing
                            // makes every sound be released.
                            for (int j = 0; j < soundCount; ++j) {
                                boolean b2 = soundTable[j][3] < priority;
                                if (playerStates[j] != 0 && playerStates[j] != 4) {
                                    b2 = false;
                                }
                                if (playerStates[j] == 2) {
                                    b2 = true;
                                }
                                if (b2) {
                                    final int n6 = playerSlots[j][0];
                                    final boolean b3 = (soundTable[j][4] & 0x8) == 0x8;
                                    final boolean b4 = (soundTable[j][4] & 0x10) == 0x10;
                                    boolean b5 = false;
                                    if (b4) {
                                        if (b3 && resumable || !b3 && !resumable) {
                                            b5 = true;
                                        }
                                    }
                                    else {
                                        b5 = true;
                                    }
                                    if (b5) {
                                        boolean b6 = true;
                                        final int slotIndex;
                                        if ((slotIndex = findSoundIndex(n6)) >= 0) {
                                            if (n6 == n4 && (playerStates[slotIndex] == 0 || playerStates[slotIndex] == 4)) {
                                                b6 = false;
                                            }
                                            if (b6) {
                                                releaseAllSounds();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Loads the Player on demand, rewinds it to the start and starts it.
                        // Failures are ignored, so the row stays in its earlier state.
                        try {
                            int n2;
                            if ((n2 = playerSlots[soundIndex][2]) < 0) {
                                loadSound(soundIndex);
                                n2 = playerSlots[soundIndex][2];
                            }
                            final Player player = (Player) players[n2];
                            try {
                                player.setMediaTime(0L);
                            }
                            catch (Exception ex2) {
                            }
                            player.start();
                            playerStates[soundIndex] = 0;
                        }
                        catch (Exception ex3) {
                        }
                    }
                }
                // Cleared whether or not the sound started, so a failed start is not retried on
                // the next frame.
                pendingSound = -1;
            }
            // A gap of more than 2000 ms since the previous frame ended (2500 ms, for example)
            // counts as an interruption that went unreported, so the game pauses.
            if (lastIdleTime > 0L && !paused && System.currentTimeMillis() - lastIdleTime > 2000L) {
                pauseApp();
            }
            lastIdleTime = System.currentTimeMillis();
            Thread.yield();
        }
        // Repaints and schedules the next frame even before startup has finished.
        canvas.repaint();
        Display.getDisplay(instance).callSerially(this);
    }

    /**
     * Paints nothing while setScene is switching scenes.
     */
    public static void render(final Graphics graphics) {
        if (drawEnabled) {
            GameScene.paint(graphics);
        }
    }

    /**
     * Loads str plus a two-digit imageIndex plus ".png": index 3 gives str+"03.png" and index 12
     * gives str+"12.png". splashColor is taken from SpriteStore entry 33 + imageStep, or from
     * entry 33 when that is past the table's end. On failure it returns false with image null and
     * neither counter advanced.
     */
    public static boolean loadNextImage(final String str) {
        String str2 = str;
        if (imageIndex < 10) {
            str2 = str + "0";
        }
        image = null;
        try {
            image = Image.createImage(str2 + imageIndex + ".png");
            splashColor = SpriteStore.getIndexValue(33);
            final int index;
            if ((index = 33 + imageStep) < SpriteStore.getTableSize()) {
                splashColor = SpriteStore.getIndexValue(index);
            }
            ++imageStep;
            ++imageIndex;
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Drawing is off while the new scene is entered, so render never paints a scene that is only
     * partly set up.
     */
    public static void setScene(final int scene) {
        drawEnabled = false;
        GameMidlet.scene = scene;
        GameScene.enterScene(scene);
        drawEnabled = true;
    }
}
