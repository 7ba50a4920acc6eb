/*
 * Loads sprite metadata and images from packaged resources and draws sprite cells through the MIDP
 * Graphics clip. loadFrameData must run before anything else, because it sizes both frameData and
 * frames; setMask, setStateForGroup and clearAllStates then record which image states each entry
 * wants in slot 15. loadImages reads that mask to decode or share images and to fill the cell size
 * in slots 4 and 5. drawFrameCell reads those slots to clip one cell out of a sheet, and
 * drawNineSlice builds a framed box from such cells.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteStore {

    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Filled by loadIndexTable and read through getIndexValue and getTableSize.
     */
    private static int[] indexTable;
    // each frame entry occupies 17 consecutive shorts
    public static short[] frameData = null;
    /**
     * Indexed by entry, then by one of six state slots; loadImages fills it and
     * releaseUnusedFrames clears it.
     */
    public static Image[][] frames = null;

    private static void setClipRegion(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * Uses screenWidth and screenHeight, which are zero until something outside this class sets
     * them.
     */
    public static void resetClip(Graphics g) {
        setClipRegion(g, 0, 0, screenWidth, screenHeight);
    }

    public static int getIndexValue(int i) {
        return indexTable[i];
    }

    public static int getTableSize() {
        return indexTable.length;
    }

    /**
     * The resource is a count followed by that many ints. Any exception is swallowed, so a missing
     * resource leaves indexTable unchanged, and a short one leaves the tail of the new table at
     * zero.
     */
    public static void loadIndexTable() {
        try {
            DataInputStream in =
                    new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("c"));
            int i = 0;
            int count = in.readInt();
            indexTable = new int[count];
            while (i < count) {
                indexTable[i] = in.readInt();
                i++;
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Slots 4 and 5 are not read from the file; they stay zero until loadImages divides the image
     * size by the column and row counts.
     */
    public static int getWidth(int frameId) {
        if (frameId >= 0) {
            return getEntryValue(frameId, 4);
        } else {
            return 0;
        }
    }

    public static int getHeight(int frameId) {
        if (frameId >= 0) {
            return getEntryValue(frameId, 5);
        } else {
            return 0;
        }
    }

    /**
     * A negative id yields 0 rather than an index error; an id past the loaded count still throws.
     */
    public static int getEntryValue(int frameId, int offset) {
        if (frameId >= 0) {
            return frameData[frameId * 17 + offset];
        } else {
            return 0;
        }
    }

    private static void setEntryValue(int frameId, int offset, int value) {
        frameData[frameId * 17 + offset] = (short) value;
    }

    /**
     * These helpers match the cell encoding in drawFrameCell: packNibbles(1, 2) gives 33, meaning
     * column 1, row 2.
     */
    public static int lowNibble(int value) {
        return value & 15;
    }

    public static int highNibble(int value) {
        return (value >> 4) & 15;
    }

    public static int packNibbles(int low, int high) {
        return low | (high << 4);
    }

    public static void loadFrameData() {
        DataInputStream reader = null;
        try {
            reader = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/gt"));

            int i = 0;
            // Each record starts with a short; -1 marks an empty entry, and for it nothing more is
            // read, so its other slots stay zero.
            int frameCount = reader.readShort();
            frames = new Image[frameCount][6];

            frameData = new short[(frameCount * 17)];
            int k = 0;
            while (i < frameCount) {
                k = i * 17;
                frameData[k + 0] = reader.readShort();

                // Slots 1 and 2 are used later as column and row counts, and slot 3 as anchor
                // flags; slots 9 to 14 are stored but not read by this class.
                if (frameData[k + 0] != -1) {
                    frameData[k + 1] = (short) reader.readUnsignedByte();
                    frameData[k + 2] = (short) reader.readUnsignedByte();
                    frameData[k + 3] = (short) reader.readUnsignedByte();
                    frameData[k + 6] = reader.readShort();
                    frameData[k + 7] = reader.readShort();
                    frameData[k + 8] = (short) reader.readUnsignedByte();
                    frameData[k + 9] = reader.readShort();
                    frameData[k + 10] = (short) reader.readUnsignedByte();
                    frameData[k + 11] = (short) reader.readUnsignedByte();
                    frameData[k + 12] = (short) reader.readUnsignedByte();
                    frameData[k + 13] = reader.readShort();
                    frameData[k + 14] = (short) reader.readUnsignedByte();
                }

                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // this method is used to remove the references to the images that are
    // not to be used anymore, so that the Garbage Collector removes 
    // these images from the memory
    ///////////////////////////////////////////////////////////////////////////
    public static void releaseUnusedFrames() {
        // Any slot whose bit is clear in the entry's state mask is dropped, whatever loadImages
        // put there.
        for (int i = 0; i < frames.length; i++) {
            for (int j = 0; j < 6; j++) {
                if ((getEntryValue(i, 15) & (1 << j)) == 0) {
                    frames[i][j] = null;
                }
            }
        }
    }

    public static boolean isEntryValid(int index) {
        if (frameData[index * 17] != -1) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when every slot whose bit is set in mask already holds an image, so
     * loadImages can skip entries that are already loaded.
     */
    private static boolean hasImages(int index, int mask) {
        if (((mask & 1) > 0) && (frames[index][0] == null)) {
            return false;
        }
        int i = frames[index].length;
        while (--i >= 0) {
            if (((mask & (1 << i)) != 0) && (frames[index][i] == null)) {
                return false;
            }
        }
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    //  clear all the states
    ///////////////////////////////////////////////////////////////////////////
    public static void clearAllStates() {
        // A zero mask makes loadImages skip every entry until new states are set.
        int i = frames.length;
        while (--i >= 0) {
            setMask(i, 0);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // set the states for frames in a group
    ///////////////////////////////////////////////////////////////////////////
    public static void setStateForGroup(int group, int state) {
        int i = frames.length;
        while (--i >= 0) {
            if (getEntryValue(i, 8) == group) {
                setMask(i, state);
            }
        }
    }

    /**
     * The mask is also ORed into the entry that this one refers to in slot 0. For example, if
     * entry 10 refers to entry 4 and gets mask 3, entry 4 keeps its old bits plus 3, so it loads
     * every state its sharers need.
     */
    public static void setMask(int index, int mask) {
        if (index < 0) {
            return;
        }
        setEntryValue(index, 15, mask);
        int ref;
        if (((ref = getEntryValue(index, 0)) != index) && (ref >= 0)) {
            int old;
            setEntryValue(ref, 15, (old = getEntryValue(ref, 15)) | mask);
        }
    }

    /**
     * Progress moves linearly from the current Throttle value toward endProgress as entries are
     * visited. For example, from 20 to 60 over 100 entries, entry 50 reports 40.
     */
    public static void loadImages(int endProgress) {
        int startProgress = Throttle.progress;
        int dataSize = 0;
        short idFromFile = -1;
        DataInputStream idata;
        try {
            Class<?> cls = frames.getClass();
            // The stream holds records of a short id, an int byte count and the image bytes. It is
            // read forward only once, so the ids must rise in the same order as the entries.
            idata = new DataInputStream(cls.getResourceAsStream("/i"));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        for (int i = 0; i < frames.length; i++) {
            int mask = 0;
            int from = 0;
            // An entry is loaded only if it wants some state, does not yet have every wanted
            // image, and is not marked empty.
            if (((mask = getEntryValue(i, 15)) >= 1) && (!hasImages(i, mask)) && ((from = getEntryValue(i, 0)) != -1)) {
                try {
                    // A sharing entry takes the source's image references and cell size. This only
                    // works if the source was loaded before this point.
                    if (i != from) {
                        int j = 0;
                        while (j < frames[from].length) {
                            frames[i][j] = frames[from][j];
                            if (frames[from][j] != null) {
                                int width = getEntryValue(from, 4);
                                int height = getEntryValue(from, 5);
                                setEntryValue(i, 4, width);
                                setEntryValue(i, 5, height);
                            }
                            j++;
                        }
                        // shared frames do not advance the progress
                        continue;
                    }
                    Image aImage = null;
                    // idFromFile survives across entries, so a record read ahead stays pending.
                    // For example, seeking 5 and meeting id 3 skips it; meeting 7 stops, leaves 5
                    // without an image, and keeps 7's bytes unread for entry 7.
                    while (true) {
                        if (idFromFile >= from) {
                            break;
                        }
                        idFromFile = idata.readShort();
                        dataSize = idata.readInt();
                        if (idFromFile < from) {
                            idata.skipBytes(dataSize);
                        }
                    }

                    if (idFromFile == from) {
                        byte buffer[] = new byte[dataSize];
                        idata.readFully(buffer, 0, dataSize);
                        System.gc();
                        if (mask != 0) {
                            aImage = frames[i][0] = Image.createImage(buffer, 0, dataSize);
                            aImage.getWidth();
                            aImage.getHeight();
                            frames[i][0] = aImage;
                            // The decoded image fills all six states, and then each state whose
                            // mask bit is clear is emptied.
                            frames[i][1] = frames[i][2] = frames[i][3] = frames[i][4] = frames[i][5] = frames[i][0];
                            for (int j = frames[i].length; --j >= 0;) {
                                if ((mask & (1 << j)) == 0) {
                                    frames[i][j] = null;
                                }
                            }
                            System.gc();
                        }
                    }
                    if (aImage != null) {
                        // Cell size is the sheet size divided by the columns and rows; for
                        // example, a 64 pixel wide image with 4 columns gives 16.
                        setEntryValue(i, 4, aImage.getWidth() / getEntryValue(i, 1));
                        setEntryValue(i, 5, aImage.getHeight() / getEntryValue(i, 2));
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            int progress = startProgress + (i * (endProgress - startProgress)) / frames.length;
            Throttle.setProgress(progress);
        }
        try {
            idata.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Interpolates each RGB channel linearly and drops any alpha. For example, black to 0xFF0000
     * at step 1 of 2 gives red 255*1/2 = 127, so 0x7F0000.
     */
    public static int blendColor(int startColor, int endColor, int currentStep, int totalSteps) {
        int startRed = (startColor >> 16) & 255;
        int startGreen = (startColor >> 8) & 255;
        int startBlue = startColor & 255;
        int endRed = (endColor >> 16) & 255;
        int endGreen = (endColor >> 8) & 255;
        int endBlue = endColor & 255;
        int deltaRed = (endRed - startRed) * currentStep / totalSteps + startRed;
        int deltaGreen = (endGreen - startGreen) * currentStep / totalSteps + startGreen;
        int deltaBlue = (endBlue - startBlue) * currentStep / totalSteps + startBlue;
        int resultGreen = deltaGreen;
        int resultRed = deltaRed;
        return (resultRed << 16) | (resultGreen << 8) | deltaBlue;
    }

    /**
     * The frame's cells are read as a 3 by 3 grid: corners are drawn outside the rectangle, offset
     * by one cell, edges are tiled along the sides, and the centre fills the inside. Each strip is
     * clipped to its band and the caller's clip is restored afterwards.
     */
    public static void drawNineSlice(Graphics g, int x, int y, int w, int h, int nSrcX) {
        int frame = 103;
        int frame0 = 60;
        int mask0 = -1;
        int px = x;
        int py = y;
        int width = w;
        int height = h;
        int scrx = getWidth(frame);
        int scry = getHeight(frame);
        int x1 = px + width;
        int y1 = py + height;
        int x_off = px - scrx;
        int y_off = py - scry;
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        drawFrameMasked(g, x_off, y_off, frame, 0);
        g.clipRect(x_off, py, scrx, height);
        int y3 = py;
        // A do-while draws at least one tile even when the height is zero.
        do {
            drawFrameMasked(g, x_off, y3, frame, 4 * 4);
            y3 += scry;
        } while (y3 < y1);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        drawFrameMasked(g, x_off, y1, frame, 4 * 8);
        g.clipRect(px, y_off, width, scry);
        int x3 = px;
        do {
            drawFrameMasked(g, x3, y_off, frame, 1);
            x3 += scrx;
        } while (x3 < x1);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        g.clipRect(px, py, width, height);
        int x0 = px;
        do {
            int y4 = py;
            do {
                drawFrameMasked(g, x0, y4, frame, 4 * 4 + 1);
                y4 += scry;
            } while (y4 < y1);
            x0 += scrx;
        } while (x0 < x1);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        g.clipRect(px, y1, width, scry);
        int x2 = px;
        do {
            drawFrameMasked(g, x2, y1, frame, 4 * 8 + 1);
            x2 += scrx;
        } while (x2 < x1);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        drawFrameMasked(g, x1, y_off, frame, 2);
        g.clipRect(x1, py, scrx, height);
        int y2 = py;
        do {
            drawFrameMasked(g, x1, y2, frame, 4 * 4 + 2);
            y2 += scry;
        } while (y2 < y1);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        drawFrameMasked(g, x1, y1, frame, 4 * 8 + 2);
    }

    public static void drawFrame(Graphics gra, int x, int y, int frame) {
        drawFrameCell(gra, x, y, frame, 0, 0);
    }

    /**
     * Here i is a packed cell code, with the column in the low nibble and the row in the high
     * nibble.
     */
    public static void drawFrameMasked(Graphics gra, int x, int y, int frame, int i) {
        drawFrameCell(gra, x, y, frame, 0, i);
    }

    /**
     * Draws one cell of an entry's sheet: the entry is resolved through slot 0, the clip is
     * narrowed to one cell, and the whole image is shifted so that the chosen cell lands inside
     * it.
     */
    public static void drawFrameCell(Graphics gra, int nDestX, int nDestY, int nFrame, int nState, int nPict) {
        if (nFrame == -1) {
            return;
        }
        int nIndex = 0;
        if ((nIndex = getEntryValue(nFrame, 0)) == -1) {
            return;
        }
        Image image = frames[nIndex][nState];
        // A missing non-zero state falls back to state 0.
        if ((image == null) && (nState > 0)) {
            image = frames[nIndex][0];
        }
        if ((image != null) && (nPict != -1)) {
            int entryOffset = nIndex * 17;
            short flags = frameData[entryOffset + 3];
            int l = nPict & 15;
            int i = nPict >> 4 & 15;
            short w_graphics = frameData[entryOffset + 4];
            short h_graphics = frameData[entryOffset + 5];

            int j = w_graphics * l;
            int k = h_graphics * i;
            // Flag 1 centres horizontally and flag 8 right-aligns; flag 2 centres vertically and
            // flag 32 bottom-aligns. For example, a 16 pixel cell with flag 1 moves left by 8.
            if (flags != 0) {
                if ((flags & 1) != 0) {
                    nDestX -= w_graphics >> 1;
                } else if ((flags & 8) != 0) {
                    nDestX -= w_graphics;
                }
                if ((flags & 2) != 0) {
                    nDestY -= h_graphics >> 1;
                } else if ((flags & 32) != 0) {
                    nDestY -= h_graphics;
                }
            }
            // Slots 6 and 7 add a fixed offset after anchoring.
            int w = nDestX + frameData[entryOffset + 6];
            int h = nDestY + frameData[entryOffset + 7];
            int oldClipX = gra.getClipX();
            int oldClipY = gra.getClipY();
            int oldClipW = gra.getClipWidth();
            int oldClipH = gra.getClipHeight();
            gra.clipRect(w, h, w_graphics, h_graphics);
            // For cell code 33 with 16 by 16 cells, the image is drawn 16 pixels left and 32 up,
            // which exposes column 1, row 2.
            gra.drawImage(image, w - j, h - k, Graphics.TOP | Graphics.LEFT);
            setClipRegion(gra, oldClipX, oldClipY, oldClipW, oldClipH);
        }
    }
}
