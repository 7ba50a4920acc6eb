/*
 * Keeps a stack of menu screens built from the static stageTable and routes key input and menu
 * commands for them. pushState builds a Menu for one table row and pushes it, popScreen removes
 * the top one, and runCommand carries out numbered commands. Those commands change scenes,
 * settings, sounds and progress through GameMidlet, GameScene and MathUtil. The static state,
 * stack and flagPending are shared by every method, so init must run before anything touches the
 * stack. getDialogText assembles the text for numbered dialogs from localized strings and live
 * game values.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class AudioControl {
    /**
     * Id of the menu most recently pushed, or of the new top menu after a pop; getState exposes
     * it.
     */
    private static int state;
    /**
     * One menu definition per index, passed whole to Menu.build. Each row's first value is a type
     * code, and pushState rewrites some of these codes in place. Because the table is static,
     * those rewrites stay in effect for every later build of the same menu.
     */
    private static int[][][] stageTable = {new int[][]{new int[]{203, 123}, new int[]{100, 95, 26}, new int[]{100, 74, 8}, new int[]{100, 85, 2}, new int[]{100, 56, 19}, new int[]{100, 75, 3}, new int[]{100, 89, 17}}, new int[][]{new int[]{203, 123}, new int[]{50, 63}, new int[]{101, 10, 11}, new int[]{101, 11, 15}, new int[]{202, 10, 27}}, new int[][]{new int[]{203, 123}, new int[]{50, 85}, new int[]{102, 87, 1}, new int[]{102, 96, 2}, new int[]{3, 2, 6}, new int[]{2, 1, 7}}, new int[][]{new int[]{203, 123}, new int[]{50, 75}, new int[]{104, 1}}, new int[][]{new int[]{203, 123}, new int[]{101, 90, 3}, new int[]{100, 91, 16}, new int[]{100, 85, 2}, new int[]{100, 56, 19}, new int[]{100, 54, 18}, new int[]{2, 0, 3}}, new int[][]{new int[]{203, 123}, new int[]{50, 45}, new int[]{101, 97, 8}, new int[]{101, 81, 9}}, new int[][]{new int[]{203, 123}, new int[]{50, 80}, new int[]{103, 21}, new int[]{3, 2, 16}, new int[]{2, 1, 17}}, new int[][]{new int[]{203, 123}, new int[]{50, 95}, new int[]{101, 50, 12}, new int[]{100, 80, 14}}, new int[][]{new int[]{203, 123}, new int[]{50, 74}, new int[]{104, 6}, new int[]{3, 3, 19}}, new int[][]{new int[]{203, 123}, new int[]{50, 12}, new int[]{103, 13}, new int[]{104, 7}, new int[]{3, 2, 14}, new int[]{2, 1, 4}}, new int[][]{new int[]{203, 123}, new int[]{103, 42}, new int[]{3, 2, 4}}, new int[][]{new int[]{203, 123}, new int[]{50, 17}, new int[]{104, 8}, new int[]{3, 2, 4}}, new int[][]{new int[]{203, 123}, new int[]{50, 74}, new int[]{103, 52}, new int[]{3, 2, 21}, new int[]{2, 1, 5}}, new int[][]{new int[]{203, 123}, new int[]{50, 80}, new int[]{103, 51}, new int[]{3, 2, 20}, new int[]{2, 1, 5}}, new int[][]{new int[]{203, 123}, new int[]{103, 53}, new int[]{3, 2, 22}, new int[]{2, 1, 5}}, new int[][]{new int[]{203, 123}, new int[]{50, 16}, new int[]{103, 91}, new int[]{3, 2, 13}, new int[]{2, 1, 4}}, new int[][]{new int[]{203, 123}, new int[]{103, 92}, new int[]{3, 2, 13}, new int[]{2, 1, 5}}, new int[][]{new int[]{203, 123}, new int[]{50, 89}, new int[]{103, 55}, new int[]{3, 2, 2}, new int[]{2, 1, 5}}, new int[][]{new int[]{203, 123}, new int[]{50, 54}, new int[]{103, 47}, new int[]{3, 2, 4}, new int[]{2, 1, 5}}, new int[][]{new int[]{203, 123}, new int[]{50, 56}, new int[]{100, 64, 20}, new int[]{100, 62, 21}, new int[]{100, 66, 23}, new int[]{100, 65, 25}}, new int[][]{new int[]{203, 123}, new int[]{50, 64}, new int[]{103, 70}, new int[]{103, 79}}, new int[][]{new int[]{203, 123}, new int[]{50, 62}, new int[]{104, 5}}, new int[][]{new int[]{203, 123}, new int[]{50, 63}, new int[]{103, 69}}, new int[][]{new int[]{203, 123}, new int[]{50, 66}, new int[]{103, 72}}, new int[][]{new int[]{203, 123}, new int[]{50, 68}, new int[]{103, 73}}, new int[][]{new int[]{203, 123}, new int[]{50, 65}, new int[]{103, 71}}, new int[][]{new int[]{203, 123}, new int[]{50, 10}, new int[]{101, 50, 12}, new int[]{101, 152, 26}, new int[]{101, 153, 26}, new int[]{101, 154, 26}, new int[]{101, 155, 26}, new int[]{101, 156, 26}, new int[]{100, 80, 13}}, new int[][]{new int[]{203, 123}, new int[]{50, 10}, new int[]{101, 110, 25}, new int[]{101, 111, 25}, new int[]{101, 112, 25}, new int[]{101, 113, 25}, new int[]{101, 114, 25}, new int[]{101, 115, 25}, new int[]{101, 116, 25}, new int[]{101, 117, 25}, new int[]{101, 118, 25}, new int[]{101, 119, 25}, new int[]{101, 120, 25}, new int[]{101, 121, 25}, new int[]{101, 122, 25}, new int[]{101, 123, 25}, new int[]{101, 124, 25}}, new int[][]{new int[]{203, 123}, new int[]{101, 3, 28}, new int[]{101, 5, 28}, new int[]{101, 8, 28}, new int[]{101, 2, 28}, new int[]{101, 7, 28}, new int[]{101, 6, 28}, new int[]{101, 1, 28}, new int[]{101, 4, 28}}};
    /**
     * Read through isPending; setPending sets it, and every path that empties the stack clears it.
     */
    private static boolean flagPending;
    /**
     * Menu objects in push order; the last element is the visible menu that paint and handleInput
     * use.
     */
    private static Vector stack;

    public static void init() {
        stack = new Vector();
    }

    /**
     * Precondition: init has run and i is a valid stageTable index.
     */
    public static void pushState(int i) {
        int[][] entries = stageTable[i];
        if (i == 1 || i == 26) {
            // Enable or disable entries of these menus depending on the current progress
            int[] secondEntry = entries[2];
            // Row 2 becomes type 101 when option 2 is enabled and 202 otherwise. For both menu 1
            // and menu 26 that row carries command 11 or 12.
            boolean enabled = MathUtil.isOptionEnabled(2);
            int type = 101;
            if (!enabled) {
                type = 202;
            }
            secondEntry[0] = type;
            // The final row becomes type 100 once either mask is non-zero, so it stays at type 202
            // until some world or reward bit has been recorded.
            int lastType = GameScene.worldMask + GameScene.rewardMask != 0 ? 100 : 202;
            entries[entries.length - 1][0] = lastType;
            // Only for menu 26: bits 4 down to 1 of worldMask map to rows 7 down to 4. For
            // example, worldMask 6 (bits 1 and 2) gives rows 4 and 5 type 101 and rows 6 and 7
            // type 202. Row 3 and bit 0 are never touched here.
            for (int bit = 4; i == 26 && bit >= 1; bit--) {
                boolean locked = (GameScene.worldMask & 1 << bit) == 0;
                entries[bit + 3][0] = locked ? 202 : 101;
            }
        }
        // state is set before the build, so it already names the new menu while Menu.build runs.
        state = i;
        stack.addElement(Menu.build(entries, i));
        if (state == 4) {
            SpacerItem.headerHeight = SpriteStore.getHeight(96);
        }
    }

    public static int getState() {
        return state;
    }

    /**
     * Precondition: the stack holds at least one menu, because removeElementAt is given size minus
     * one.
     */
    private static void popScreen() {
        int size = stack.size() - 1;
        stack.removeElementAt(size);
        int i = size - 1;
        // When screens remain, state falls back to the menuId of the menu now on top.
        if (stack.size() > 0) {
            state = ((Menu) stack.elementAt(i)).menuId;
        }
        if (stack.size() == 0) {
            flagPending = false;
            return;
        }
        // Header and footer heights are reread from sprites 96 and 101 whenever a screen is left
        // but the stack is not empty.
        SpacerItem.footerHeight = SpriteStore.getHeight(101);
        int current = state;
        SpacerItem.headerHeight = SpriteStore.getHeight(96);
    }

    public static void paint(Graphics graphics) {
        ((Menu) stack.lastElement()).paint(graphics);
    }

    /**
     * The focused component gets the first chance through consumeKeys. After that come codes 24,
     * 22 and 23, which are independent ifs, so more than one can fire in the same call. Focus only
     * moves by 19 or 18 when nothing else handled the input.
     */
    public static void handleInput() {
        Menu menu = (Menu) stack.lastElement();
        Component focused = menu.getFocused();
        boolean handled = focused != null ? focused.consumeKeys() : false;
        if (!handled) {
            if (Achievements.isUnlocked(24)) {
                if (menu.upIndex >= 0) {
                    runCommand(menu.upIndex);
                } else {
                    menu.activate();
                }
                handled = true;
            }
            if (Achievements.isUnlocked(22)) {
                menu.activate();
                handled = true;
            }
            if (Achievements.isUnlocked(23)) {
                if (menu.downIndex >= 0) {
                    runCommand(menu.downIndex);
                } else if (hasMultipleScreens()) {
                    runCommand(5);
                }
                handled = true;
            }
        }
        if (!handled) {
            if (Achievements.isUnlocked(19)) {
                ((Menu) stack.lastElement()).moveNext();
            }
            if (Achievements.isUnlocked(18)) {
                ((Menu) stack.lastElement()).movePrev();
            }
        }
    }

    /**
     * Commands 1 and 12 break to the shared tail at the end. That tail releases sounds, sets mode
     * 1, empties the stack and switches to scene 13. Commands 16, 17, 20, 22 and 25 reach the same
     * tail through runCommand(1) once they have set their values. Unknown ids do nothing.
     */
    public static void runCommand(int i) {
        switch (i) {
            case 1:
                break;
            case 2:
                stack.removeAllElements();
                flagPending = false;
                GameMidlet.setScene(8);
                return;
            case 3:
                GameMidlet.resumeGame();
                return;
            case 4:
                // A full return to the main menu: level, progress, sounds, dialog, player and
                // world are dropped. The stack is then rebuilt with only menu 0 before scene 7 is
                // set.
                MathUtil.clearLevel();
                MathUtil.resetProgress();
                GameMidlet.releaseAllSounds();
                GameScene.hideDialog();
                GameScene.player = null;
                GameScene.world = null;
                stack.removeAllElements();
                pushState(0);
                setPending();
                GameMidlet.setScene(7);
                // Sounds are un-halted if either setting 0 or setting 1 is on, but sound 1 is only
                // played when setting 0 is on.
                if (GameMidlet.isSettingOn(0) || GameMidlet.isSettingOn(1)) {
                    GameMidlet.soundsHalted = false;
                    if (GameMidlet.isSettingOn(0)) {
                        GameMidlet.playSound(1);
                        return;
                    }
                    return;
                }
                return;
            case 5:
                popScreen();
                return;
            case 6:
                // Settings are saved first, so the branch below reads the new value of setting 0.
                // It then plays sound 1 with no world loaded, or the world's musicId with one, and
                // otherwise releases all sounds.
                GameMidlet.saveSettings();
                if (GameMidlet.isSettingOn(0)) {
                    if (GameScene.world == null) {
                        GameMidlet.playSound(1);
                    } else {
                        GameMidlet.playSound(GameScene.world.musicId);
                    }
                } else {
                    GameMidlet.releaseAllSounds();
                }
                popScreen();
                return;
            case 7:
                GameMidlet.loadSettings();
                popScreen();
                return;
            case 8:
                // If both settings 0 and 1 are off they are both switched on before saving, so
                // this command never saves with both disabled.
                if (!GameMidlet.isSettingOn(1) && !GameMidlet.isSettingOn(0)) {
                    GameMidlet.setSetting(0, 1);
                    GameMidlet.setSetting(1, 1);
                }
                GameMidlet.saveSettings();
                if (GameMidlet.isSettingOn(0) || GameMidlet.isSettingOn(1)) {
                    GameMidlet.releaseAllSounds();
                    GameMidlet.playSound(0);
                }
                stack.removeAllElements();
                flagPending = false;
                GameMidlet.setScene(6);
                return;
            case 9:
                stack.removeAllElements();
                flagPending = false;
                GameMidlet.setSetting(0, 0);
                GameMidlet.setSetting(1, 0);
                GameMidlet.saveSettings();
                GameMidlet.setScene(6);
                return;
            case 10:
                GameMidlet.releaseAllSounds();
                return;
            case 11:
                // The next menu depends on whether record 2 exists: menu 7 if it does, menu 6 if
                // not.
                if (GameMidlet.recordExists(2)) {
                    pushState(7);
                    return;
                } else {
                    pushState(6);
                    return;
                }
            case 12:
                GameMidlet.continueRequested = true;
                break;
            case 13:
                GameMidlet.releaseAllSounds();
                stack.removeAllElements();
                flagPending = false;
                MathUtil.clearLevel();
                MathUtil.resetProgress();
                MathUtil.enableOption(2);
                // GameScene.player is dereferenced right after setScene(14), so it must be
                // non-null at that point.
                GameMidlet.setScene(14);
                GameScene.player.score = 0;
                MathUtil.saveContinue(2);
                return;
            case 14:
                stack.removeAllElements();
                flagPending = false;
                GameMidlet.setScene(14);
                // Lives are reset to bonusLives plus 4; a credit is spent unless creditsFrozen is
                // set.
                GameScene.player.lives = GameScene.bonusLives + 4;
                if (!GameScene.player.creditsFrozen) {
                    GameScene.player.credits--;
                }
                GameScene.player.score = 0;
                MathUtil.saveContinue(2);
                return;
            case 15:
                // Like the shared tail, but with level 16 and mode 2. The continue flag is set
                // only when record 2 exists.
                GameMidlet.level = 16;
                if (GameMidlet.recordExists(2)) {
                    GameMidlet.continueRequested = true;
                }
                GameMidlet.releaseAllSounds();
                GameScene.mode = 2;
                flagPending = false;
                GameMidlet.setScene(13);
                return;
            case 16:
                GameMidlet.level = 0;
                runCommand(1);
                return;
            case 17:
                GameMidlet.level = 1;
                runCommand(1);
                return;
            case 19:
                pushState(12);
                return;
            case 20:
                GameScene.worldMask = 0;
                GameScene.bonusLives = 0;
                GameScene.bonusCredits = 0;
                GameScene.rewardMask = 0;
                MathUtil.resetProgress();
                MathUtil.saveProgress();
                GameMidlet.level = 0;
                runCommand(1);
                return;
            case 21:
                // Two screens are popped before menu 8 is pushed, so at least two menus must be
                // stacked when this runs.
                MathUtil.resetBestScore();
                popScreen();
                popScreen();
                pushState(8);
                setPending();
                return;
            case 22:
                MathUtil.saveProgress();
                runCommand(1);
                return;
            case 23:
                // The stack is rebuilt as menu 0 below menu 1, so going back from menu 1 lands on
                // menu 0.
                stack.removeAllElements();
                pushState(0);
                pushState(1);
                return;
            case 25:
                // Level is the focus index minus 2; for example, focus index 5 gives level 3.
                GameMidlet.level = ((Menu) stack.lastElement()).getFocusIndex() - 2;
                runCommand(1);
                return;
            case 26:
                // Focus index minus 2, and one less again when option 2 is enabled, because row 2
                // of menu 26 is then type 101.
                int focusIndex = ((Menu) stack.lastElement()).getFocusIndex() - 2;
                if (MathUtil.isOptionEnabled(2)) {
                    focusIndex--;
                }
                // Values 0 to 4 map to level 3 × value: 0, 3, 6, 9, 12. Any other value leaves
                // level unchanged. Example: focus 4 with option 2 enabled gives 4 − 2 − 1 = 1, so
                // level 3.
                if (focusIndex != 0) {
                    if (focusIndex == 1) {
                        GameMidlet.level = 3;
                    } else if (focusIndex == 2) {
                        GameMidlet.level = 6;
                    } else if (focusIndex == 3) {
                        GameMidlet.level = 9;
                    } else if (focusIndex == 4) {
                        GameMidlet.level = 12;
                    }
                } else {
                    GameMidlet.level = 0;
                }
                // With option 2 enabled, menu 14 is pushed instead of starting at once.
                if (MathUtil.isOptionEnabled(2)) {
                    pushState(14);
                    return;
                } else {
                    runCommand(1);
                    return;
                }
            case 27:
                GameMidlet.releaseAllSounds();
                MathUtil.setLevel(0);
                GameScene.hideDialog();
                MathUtil.saveProgress();
                GameMidlet.setScene(7);
                stack.removeAllElements();
                pushState(0);
                setPending();
                if (GameMidlet.isSettingOn(0) || GameMidlet.isSettingOn(1)) {
                    GameMidlet.playSound(1);
                    return;
                }
                return;
            case 28:
                // Focus index minus 1 picks one of eight fixed values for GameScene.cheatCode. An
                // index outside 0 to 7 leaves the previous value in place.
                int focusIndex2 = ((Menu) stack.lastElement()).getFocusIndex() - 1;
                if (focusIndex2 == 0) {
                    GameScene.cheatCode = 4267656L;
                } else if (focusIndex2 == 1) {
                    GameScene.cheatCode = 7232L;
                } else if (focusIndex2 == 2) {
                    GameScene.cheatCode = 9632L;
                } else if (focusIndex2 == 3) {
                    GameScene.cheatCode = 332847827L;
                } else if (focusIndex2 == 4) {
                    GameScene.cheatCode = 82337L;
                } else if (focusIndex2 == 5) {
                    GameScene.cheatCode = 759925537L;
                } else if (focusIndex2 == 6) {
                    GameScene.cheatCode = 2376L;
                } else if (focusIndex2 == 7) {
                    GameScene.cheatCode = 624926L;
                }
                // When MathUtil.checkCode() accepts the value, it is cleared and blinkFrames is
                // set to 10.
                if (MathUtil.checkCode()) {
                    GameScene.cheatCode = 0L;
                    GameScene.blinkFrames = 10;
                }
                // With no world loaded, the menu is popped through command 5 and the game resumes.
                // With a world, choice 2 keeps this menu open, while any other choice pops it,
                // clears pending and resumes.
                if (GameScene.world == null) {
                    runCommand(5);
                    GameMidlet.resumeGame();
                    return;
                } else if (focusIndex2 != 2) {
                    popScreen();
                    flagPending = false;
                    GameMidlet.resumeGame();
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
        GameMidlet.releaseAllSounds();
        GameScene.mode = 1;
        stack.removeAllElements();
        flagPending = false;
        GameMidlet.setScene(13);
    }

    public static boolean hasMultipleScreens() {
        return stack.size() > 1;
    }

    /**
     * The flag is only set once init has created the stack.
     */
    public static void setPending() {
        if (stack != null) {
            flagPending = true;
        }
    }

    public static boolean isPending() {
        return flagPending;
    }

    public static void clearPending() {
        flagPending = false;
    }

    public static void clearScreens() {
        stack.removeAllElements();
    }

    /**
     * Ids 1, 5, 6 and 7 build text, id 8 returns an empty string, and any other id returns null.
     */
    public static String getDialogText(int i) {
        if (i == 1) {
            String string = LocalizedText.getString(170);
            String header = "";
            String copyright = "\u00a9 ";
            char[] charArray = new String("19-10-2010").toCharArray();
            if (string.length() > 0) {
                header = new StringBuffer().append(copyright).append("20").append(charArray[8]).append(charArray[9]).append(",\n").append(string).append("\n").toString();
            }
            // The application version is read from the MIDlet-Version property through the running
            // GameMidlet instance.
            return new StringBuffer().append(header).append(LocalizedText.getString(0)).append("\n").append(GameMidlet.instance.getAppProperty("MIDlet-Version")).toString();
        } else if (i == 5) {
            return new StringBuffer().append(LocalizedText.getString(22)).append(", ").append(LocalizedText.getString(30)).append("/").append(LocalizedText.getString(32))
                    .append("/").append(LocalizedText.getString(34)).append("/").append(LocalizedText.getString(36)).append(":\n").append(LocalizedText.getString(60))
                    .append("\n\n").append(LocalizedText.getString(40)).append(":\n").append(LocalizedText.getString(49)).append("\n\n").append(LocalizedText.getString(23))
                    .append(", ").append(LocalizedText.getString(33)).append(":\n").append(LocalizedText.getString(49)).append("\n\n").append(LocalizedText.getString(41))
                    .append(":\n").append(LocalizedText.getString(48)).append(", ").append(LocalizedText.getString(46)).append(", ").append(LocalizedText.getString(58))
                    .append("\n\n").append(LocalizedText.getString(28)).append(":\n").append(LocalizedText.getString(59)).toString();
        } else if (i == 6) {
            StringBuffer stringBuffer2 = new StringBuffer();
            stringBuffer2.append(LocalizedText.getString(19));
            stringBuffer2.append(": \n");
            stringBuffer2.append(GameScene.bestScore);
            return stringBuffer2.toString();
        } else if (i == 7) {
            StringBuffer stringBuffer3 = new StringBuffer();
            // Shows the player's credit count followed by " x"; GameScene.player must be non-null.
            stringBuffer3.append(GameScene.player.credits);
            stringBuffer3.append(" x");
            return stringBuffer3.toString();
        } else if (i != 8) {
            return null;
        } else {
            StringBuffer stringBuffer4 = new StringBuffer();
            return stringBuffer4.toString();
        }
    }
}
