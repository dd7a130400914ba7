/*
 * A menu state machine: handleKey turns raw key codes, or the directions returned by
 * GameScreen.mapKey, into calls to selectNext, selectPrevious, increaseValue, decreaseValue,
 * confirm or activate, each of which branches on state. paint then draws the screen for the
 * current state. The states cover an intro, a title, the main menu, paged help, a list, scrolling
 * text, a score table, three-letter name entry, quit confirmation, a message, stage selection and
 * an option value. Choices are saved through SaveStore. Entering a game hands control to
 * playScreen and switches gameScreen.screenState. GameScreen.justEntered is set by handlers and
 * cleared by paint, so each titled screen spawns its heading slot once.
 */
package telsavo;

import javax.microedition.lcdui.Graphics;

class MenuScreen {

    private final PMIDlet midlet;

    public static final byte[] frameNormal = new byte[]{60};
    public static final byte[] frameHighlight = new byte[]{61};
    private byte[][] slideFrames = null;
    /**
     * One formatted 5-digit score per table row, filled when the score table opens.
     */
    private byte[][] scoreDigits = new byte[5][5];

    public int menuIndex = 1;
    /**
     * Menu label text per menu slot. labelEnabled says which slots the cursor may stop on.
     */
    private static byte[][] labels = new byte[9][];
    public static boolean[] labelEnabled = new boolean[9];
    public int state;

    public int optionValue = 1;
    public int loadId = 0;
    /**
     * Selected character (0 to 2) in the three-character name being entered.
     */
    private byte nameCursor = 0;
    private byte[] nameChars = new byte[]{10, 10, 10};

    public int extra = 0;
    public int scrollY = -32;

    public boolean active = true;
    public boolean firstEntry = false;

    public static int pageCounter = 0;

    public static int tickCount = 0;
    public static int lastKey = 0;
    private int retries = 0;

    public int frame = 0;
    private int scrollPos = 0;
    /**
     * Highest stage offered in stage selection, read from save record 2.
     */
    private int maxStage = 0;

    MenuScreen(PMIDlet midlet, boolean firstEntry) {
        this.firstEntry = firstEntry;
        if (this.firstEntry) {
            // The title image is loaded on first entry; otherwise image 0 is loaded.
            GameScreen.loadImage((byte) 1);
        } else {
            GameScreen.loadImage((byte) 0);
        }

        this.midlet = midlet;
        labels[0] = PMIDlet.textData.getLine((byte) 0);
        labelEnabled[0] = false;
        labels[1] = PMIDlet.textData.getLine((byte) 1);
        labelEnabled[1] = true;
        labels[2] = PMIDlet.textData.getLine((byte) 2);
        labelEnabled[2] = true;
        labels[3] = PMIDlet.textData.getLine((byte) 3);
        labelEnabled[3] = true;
        labels[4] = PMIDlet.textData.getLine((byte) 5);
        labelEnabled[4] = PMIDlet.debugMode;
        labels[5] = PMIDlet.textData.getLine((byte) 7);
        labelEnabled[5] = false;
        labels[6] = PMIDlet.textData.getLine((byte) 8);
        labelEnabled[6] = true;
        labels[8] = PMIDlet.textData.getLine((byte) 9);
        labelEnabled[8] = true;
        labels[7] = PMIDlet.textData.getLine((byte) 10);
        labelEnabled[7] = true;
    }

    /**
     * Reloads the saved flags from record 1. When flag 2 is set, it also reads the highest stage
     * from record 2 and makes it the current choice. The menu cursor is reset, and the game timer
     * is unpaused.
     */
    public final void loadSettings() {
        PMIDlet.savedFlags = SaveStore.readBooleans(1, PMIDlet.savedFlags.length);
        labelEnabled[0] = false;

        if (PMIDlet.savedFlags[2]) {
            this.maxStage = SaveStore.readBytes(2, 1)[0];
            this.loadId = this.maxStage;
        }

        // Entry 0 was just disabled, so this always starts the cursor on entry 1.
        if (labelEnabled[0]) {
            this.menuIndex = 0;
        } else {
            this.menuIndex = 1;
        }

        this.midlet.gameScreen.timer.paused = false;
    }

    public final void handleKey(int key) {
        // States 0 and 1 only react to key 53, each moving one state forward. All other states
        // share the navigation mapping below.
        switch (this.state) {
            case 0:
                if (53 == key) {
                    GameScreen.loadImage((byte) 1);
                    this.state = 1;
                    this.midlet.gameScreen.timer.paused = false;
                    this.midlet.gameScreen.timer.maxDelay = 50;
                }
                break;
            case 1:
                if (53 == key) {
                    this.midlet.gameScreen.timer.paused = false;
                    this.midlet.gameScreen.timer.maxDelay = 50;
                    this.state = 2;
                    // Entering the main menu from the title starts track 0.
                    this.midlet.soundPlayer.playTrack((byte) 0, 0);
                }
                break;
            default:
                if (key == -7) {
                    this.activate();
                    break;
                }

                // Each action accepts a raw key code or a mapKey direction, so both number keys
                // and direction keys work.
                if (5 == this.midlet.gameScreen.mapKey(key) || 54 == key) {
                    this.selectNext();
                    break;
                }

                if (key == -6) {
                    this.confirm();
                } else {
                    if (2 == this.midlet.gameScreen.mapKey(key) || 52 == key) {
                        this.selectPrevious();
                        break;
                    }

                    if (53 == key || 8 == this.midlet.gameScreen.mapKey(key)) {
                        this.activate();
                        break;
                    }

                    if (50 == key || 1 == this.midlet.gameScreen.mapKey(key)) {
                        this.increaseValue();
                        break;
                    }

                    if (6 == this.midlet.gameScreen.mapKey(key) || 56 == key) {
                        this.decreaseValue();
                    }
                }
                break;
        }
        // Repaints after every key, even keys that changed nothing.
        this.midlet.gameScreen.repaint();
    }

    private final byte[] labelBytes(boolean isOn, boolean isSound) {
        return isSound ? PMIDlet.textData.getLine(isOn ? (byte) 4 : (byte) 5) : PMIDlet.textData.getLine(isOn ? (byte) 6 : (byte) 7);
    }

    private final void selectNext() {
        switch (this.state) {
            case 2:
                // Steps forward past disabled entries and wraps from 8 back to 0. Entry 0 is
                // disabled, so from 8 it lands on 1. The loop ends because several entries are
                // always enabled.
                do {
                    if (++this.menuIndex == labelEnabled.length) {
                        this.menuIndex = 0;
                    }
                } while (!labelEnabled[this.menuIndex]);
                break;
            case 3:
                // lastPage is set by drawMessage in paint; once it is set, the next press leaves
                // help instead of turning the page.
                if (!GameScreen.lastPage) {
                    ++GameScreen.pageIndex;
                } else {
                    this.state = 2;
                    GameScreen.loadImage((byte) 1);
                }
                break;
            case 10:
                if (this.nameCursor < 2) {
                    ++this.nameCursor;
                }
                break;
            case 11:
                // Playing sound 100 can fail, and the failure is caught so that quitting still
                // happens.
                try {
                    this.midlet.soundPlayer.play((byte) 100);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                this.midlet.quit();
                break;
            case 14:
                // Stage choice wraps forward: at maxStage the next press goes back to 0.
                if (this.loadId < this.maxStage) {
                    ++this.loadId;
                } else {
                    this.loadId = 0;
                }
                break;
            case 16:
                this.increaseValue();
        }
    }

    private final void selectPrevious() {
        switch (this.state) {
            case 2:
                do {
                    if (--this.menuIndex < 0) {
                        this.menuIndex = labelEnabled.length - 1;
                    }
                } while (!labelEnabled[this.menuIndex]);
                break;
            case 3:
                GameScreen.lastPage = false;
                if (GameScreen.pageIndex > 0) {
                    --GameScreen.pageIndex;
                } else {
                    GameScreen.pageIndex = 0;
                    this.state = 2;
                    GameScreen.loadImage((byte) 1);
                }
                break;
            case 4:
            case 11:
                this.state = 2;
                GameScreen.loadImage((byte) 1);
                break;
            // Leaving the score table first clears its slots and rank, then falls through into the
            // same return to the main menu as state 5.
            case 6:
                GameScreen.clearSlots(null);
                GameState.rankIndex = -1;
                this.menuIndex = 1;
            case 5:
                // Drops the scrolling lines, restores the menu timer delay and menu music, and
                // reloads the menu image.
                this.slideFrames = null;
                this.state = 2;
                this.midlet.gameScreen.timer.maxDelay = 50;
                this.midlet.soundPlayer.playTrack((byte) 0, 0);
                GameScreen.loadImage((byte) 1);
                break;
            case 10:
                if (this.nameCursor > 0) {
                    --this.nameCursor;
                }
                break;
            case 14:
                // Stage choice wraps backward: below 0 it goes to maxStage.
                if (this.loadId > 0) {
                    --this.loadId;
                } else {
                    this.loadId = this.maxStage;
                }
            case 15:
            default:
                break;
            case 16:
                this.decreaseValue();
        }

    }

    /**
     * Name characters cycle through 0 to 35 and then the font's last frame. With 40 frames, 35
     * goes to 36, which is above 35, so it jumps to 39; 39 goes to 40, which is past the last
     * frame, so it wraps to 0. Option values stop at 3.
     */
    private final void increaseValue() {
        switch (this.state) {
            case 10:
                ++this.nameChars[this.nameCursor];
                if (this.nameChars[this.nameCursor] > GameScreen.smallFont.frameCount - 1) {
                    this.nameChars[this.nameCursor] = 0;
                } else if (this.nameChars[this.nameCursor] > 35) {
                    this.nameChars[this.nameCursor] = (byte) (GameScreen.smallFont.frameCount - 1);
                }
                break;
            case 16:
                if (this.optionValue < 3) {
                    ++this.optionValue;
                }
        }

    }

    /**
     * The reverse of increaseValue: with 40 frames, 39 goes to 38, which equals frameCount - 2, so
     * it lands on 35; 0 goes to -1, which becomes 39. Option values stop at 0.
     */
    private final void decreaseValue() {
        switch (this.state) {
            case 10:
                --this.nameChars[this.nameCursor];
                if (this.nameChars[this.nameCursor] == GameScreen.smallFont.frameCount - 2) {
                    this.nameChars[this.nameCursor] = 35;
                } else if (this.nameChars[this.nameCursor] < 0) {
                    this.nameChars[this.nameCursor] = (byte) (GameScreen.smallFont.frameCount - 1);
                }
            case 11:
            default:
                break;
            case 16:
                if (this.optionValue > 0) {
                    --this.optionValue;
                }
        }

    }

    private final void confirm() {
        switch (this.state) {
            // In these states confirm acts as "back" and falls through to the break.
            case 3:
            case 4:
            case 5:
            case 6:
            case 11:
                this.selectPrevious();
            default:

                break;
            case 10:
                // Saves the entered name to record 4 + rankIndex, e.g. rank 2 goes to record 6. It
                // then opens the score table as if menu entry 7 had been chosen.
                PMIDlet.scoreNames[GameState.rankIndex] = this.nameChars;
                SaveStore.writeBytes((byte) (4 + GameState.rankIndex), PMIDlet.scoreNames[GameState.rankIndex]);
                this.state = 2;
                this.menuIndex = 7;
                this.activate();
                break;
            case 14:
                // Leaving stage selection rereads the saved settings and returns to the main menu.
                GameScreen.clearSlots(null);
                this.state = 2;
                this.loadSettings();
                GameScreen.loadImage((byte) 1);
                GameScreen.justEntered = true;
        }

    }

    /**
     * In the main menu, it opens or toggles the selected entry. In other states, it advances help,
     * quits from the confirmation screen, or starts the chosen stage.
     */
    private final void activate() {
        if (this.state == 2) {
            switch (this.menuIndex) {
                case 1:
                    GameScreen.loadImage((byte) 2);
                    this.state = 14;
                    GameScreen.justEntered = true;
                    break;
                case 2:
                    GameScreen.loadImage((byte) 2);
                    this.state = 3;
                    GameScreen.pageIndex = 0;
                    GameScreen.lastPage = false;
                    break;
                case 3:
                    GameScreen.loadImage((byte) 2);
                    this.state = 4;
                    break;
                case 4:
                    // Toggling flag 0 off plays sound 100, and toggling it on starts track 0.
                    // Flags are written back to record 1 after each toggle.
                    if (PMIDlet.savedFlags[0]) {
                        PMIDlet.savedFlags[0] = false;
                        this.midlet.soundPlayer.play((byte) 100);
                    } else {
                        PMIDlet.savedFlags[0] = true;
                        this.midlet.soundPlayer.playTrack((byte) 0, 0);
                    }

                    SaveStore.writeBooleans((byte) 1, PMIDlet.savedFlags);
                    break;
                case 5:
                    PMIDlet.savedFlags[1] = !PMIDlet.savedFlags[1];
                    SaveStore.writeBooleans((byte) 1, PMIDlet.savedFlags);
                    break;
                case 6:
                    GameScreen.loadImage((byte) 2);
                    // Fifteen text lines for the scrolling screen. Single-glyph lines holding 100
                    // separate the groups.
                    this.slideFrames = new byte[15][];
                    byte[] blankLine = new byte[]{100};
                    this.slideFrames[0] = PMIDlet.textData.lines[41];
                    this.slideFrames[1] = blankLine;
                    this.slideFrames[2] = PMIDlet.textData.lines[24];
                    this.slideFrames[3] = PMIDlet.textData.lines[25];
                    this.slideFrames[4] = PMIDlet.textData.lines[26];
                    this.slideFrames[5] = PMIDlet.textData.lines[27];
                    this.slideFrames[6] = blankLine;
                    this.slideFrames[7] = PMIDlet.textData.lines[30];
                    this.slideFrames[8] = PMIDlet.textData.lines[31];
                    this.slideFrames[9] = PMIDlet.textData.lines[32];
                    this.slideFrames[10] = PMIDlet.textData.lines[33];
                    this.slideFrames[11] = PMIDlet.textData.lines[24];
                    this.slideFrames[12] = PMIDlet.textData.lines[34];
                    this.slideFrames[13] = blankLine;
                    this.slideFrames[14] = PMIDlet.textData.lines[35];
                    this.state = 5;
                    // Starting at 53 matches the offset paint subtracts, so the first line begins
                    // at the bottom edge.
                    this.scrollPos = 53;
                    this.midlet.gameScreen.timer.maxDelay = 50;
                    this.midlet.soundPlayer.play((byte) 1);
                    break;
                case 7:
                    GameScreen.justEntered = true;
                    GameScreen.loadImage((byte) 2);
                    this.state = 6;
                    int length = PMIDlet.scores.length;
                    // Reloads scores from record 3 and names from records 4 onward, so the table
                    // shows saved data rather than memory.
                    PMIDlet.scores = SaveStore.readInts(3, length);

                    for (int i = 0; i < length; ++i) {
                        PMIDlet.scoreNames[i] = SaveStore.readBytes(4 + i, 3);
                        this.scoreDigits[i] = GameScreen.formatNumber(PMIDlet.scores[i], 5);
                    }
                    break;
                case 8:
                    GameScreen.loadImage((byte) 2);
                    this.state = 11;
            }
        } else {
            switch (this.state) {
                case 3:
                case 11:
                    this.selectNext();
                    break;
                case 14:
                    GameScreen.clearSlots(null);
                    // Restores the game's frame speed before starting, replacing the menu's delay
                    // of 50.
                    this.midlet.gameScreen.timer.maxDelay = GameTimer.frameSpeed;
                    this.state = 2;
                    GameState.level = this.loadId;
                    this.midlet.playScreen.startGame();
                    this.midlet.gameScreen.screenState = 1;
            }
        }

    }

    /**
     * Clears the whole 240x320 area with colour 0 and sets the drawing colour, then draws the
     * current state. Unknown states leave only the cleared screen.
     */
    public final void paint(Graphics g) {
        int width = 240;
        int height = 320;
        byte[] softLeft = GameState.settings;
        byte[] softRight = GameState.hintText;
        byte[] empty = new byte[0];
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(16777215);
        switch (this.state) {
            case 0:
                this.drawIntro(g);
                break;
            case 1:
                GameScreen.drawBackground(g);
                if (GameScreen.blinkOn) {
                    GameScreen.drawHelp(g);
                }
                break;
            case 2:
                GameScreen.drawBackground(g);
                byte[] label;
                // Entries 4 and 5 show their current on or off text instead of the fixed label.
                if (this.menuIndex == 4) {
                    label = this.labelBytes(PMIDlet.savedFlags[0], true);
                } else if (this.menuIndex == 5) {
                    label = this.labelBytes(PMIDlet.savedFlags[1], false);
                } else {
                    label = labels[this.menuIndex];
                }

                GameScreen.drawText(g, GameScreen.concatBytes(label, empty, true), 120, 267, (byte) 16, GameScreen.smallFont);
                break;
            case 3:
                GameScreen.drawBackground(g);
                // drawMessage's result records whether the last help page is showing, which
                // selectNext reads to leave help.
                GameScreen.lastPage = GameScreen.drawMessage(g, PMIDlet.textData.getLine((byte) 46));
                GameScreen.drawOptions(g, softLeft, softRight);
                break;
            case 4:
                GameScreen.drawBackground(g);
                byte[] iconFrames = new byte[]{6, 4, 2, 8, 5};
                GameScreen.drawList(g, new byte[][]{PMIDlet.textData.lines[21], PMIDlet.textData.lines[20], PMIDlet.textData.lines[18], PMIDlet.textData.lines[19], PMIDlet.textData.lines[23]}, iconFrames, 40, 26);
                GameScreen.drawOptions(g, softLeft, null);
                break;
            case 5:
                GameScreen.drawBackground(g);
                int lineHeight = 5 + GameScreen.smallFont.height;

                for (int i = 0; i < 15; ++i) {
                    if (height + lineHeight * i - this.scrollPos - 53 > 0 && height + lineHeight * i - this.scrollPos < height - 53) {
                        GameScreen.drawText(g, this.slideFrames[i], width / 2, height + lineHeight * i - this.scrollPos, (byte) 17, GameScreen.smallFont);
                    }
                }

                // Advances one pixel per paint, so the text rises at the frame rate.
                ++this.scrollPos;
                GameScreen.drawOptions(g, softLeft, null);
                break;
            case 6:
                GameScreen.drawBackground(g);
                // justEntered marks that the title slot should be spawned once on entry; clearing
                // it stops a new slot every frame.
                if (GameScreen.justEntered) {
                    GameScreen.justEntered = false;
                    GameScreen.clearSlots(null);
                    GameScreen.spawnSlot(width / 2, -50, width / 2, height - 289, -1, PMIDlet.textData.getLine((byte) 10), 14540253, (byte) 16, 18);
                }

                GameScreen.drawTwoColumns(g, PMIDlet.scoreNames, this.scoreDigits, 50, width / 2);
                GameScreen.drawOptions(g, softLeft, null);
                break;
            case 10:
                GameScreen.drawBackground(g);
                if (GameScreen.justEntered) {
                    GameScreen.justEntered = false;
                    GameScreen.clearSlots(null);
                    GameScreen.spawnSlot(width / 2, -50, width / 2, height - 289, -1, PMIDlet.textData.getLine((byte) 40), 14540253, (byte) 16, 18);
                }

                // arrow markers above and below the selected character
                byte[] upperMarks = new byte[]{100, 100, 100};
                byte[] lowerMarks = new byte[]{100, 100, 100};
                // The marks are glyph arrays the same length as the name; only the selected
                // position gets a visible glyph, and they blink with blinkPhase.
                lowerMarks[this.nameCursor] = 60;
                upperMarks[this.nameCursor] = 61;
                GameScreen.drawText(g, this.nameChars, width / 2, height / 2, (byte) 17, GameScreen.smallFont);
                if (GameScreen.blinkPhase) {
                    GameScreen.drawText(g, upperMarks, width / 2, height / 2 - 10, (byte) 18, GameScreen.smallFont);
                    GameScreen.drawText(g, lowerMarks, width / 2, height / 2 + 10, (byte) 16, GameScreen.smallFont);
                }

                GameScreen.drawOptions(g, PMIDlet.textData.getLine((byte) 59), null);
                break;
            case 11:
                GameScreen.drawBackground(g);
                GameScreen.drawText(g, PMIDlet.textData.lines[13], width / 2, height / 2, (byte) 17, GameScreen.smallFont);
                GameScreen.drawOptions(g, PMIDlet.textData.lines[15], PMIDlet.textData.lines[14]);
                break;
            case 12:
                GameScreen.drawBackground(g);
                GameScreen.drawMessage(g, PMIDlet.textData.getLine((byte) 68));
                GameScreen.drawOptions(g, null, PMIDlet.textData.getLine((byte) 17));
                break;
            case 14:
                GameScreen.drawBackground(g);
                if (GameScreen.justEntered) {
                    GameScreen.justEntered = false;
                    GameScreen.clearSlots(null);
                    GameScreen.spawnSlot(width / 2, -50, width / 2, height - 289, -1, PMIDlet.textData.getLine((byte) 43), 14540253, (byte) 16, 18);
                }

                // Builds "label, spacer, number", showing loadId 0 as stage 1.
                byte[] stageLabel = GameScreen.concatBytes(PMIDlet.textData.lines[78], new byte[]{100}, false);
                byte[] stageNumber = GameScreen.formatNumber(this.loadId + 1, 1);
                byte[] stageText = GameScreen.concatBytes(stageLabel, stageNumber, true);
                GameScreen.drawText(g, stageText, width / 2, 213, (byte) 17, GameScreen.smallFont);
                GameScreen.drawOptions(g, softLeft, softRight);
                break;
            case 16:
                GameScreen.drawBackground(g);
                if (GameScreen.justEntered) {
                    GameScreen.justEntered = false;
                    GameScreen.clearSlots(null);
                    GameScreen.spawnSlot(width / 2, -50, width / 2, height - 289, -1, PMIDlet.textData.getLine((byte) 52), 14540253, (byte) 16, 18);
                }

                byte[] optionText = GameScreen.concatBytes(PMIDlet.textData.lines[53 + this.optionValue], empty, true);
                GameScreen.drawText(g, optionText, width / 2, 213, (byte) 17, GameScreen.smallFont);
                GameScreen.drawOptions(g, softLeft, softRight);
        }

    }

    /**
     * Loads image 0 just for this draw, then loads image 1 again, so the next state's
     * drawBackground finds image 1.
     */
    private final void drawIntro(Graphics graphics) {
        GameScreen.loadImage((byte) 0);
        GameScreen.drawBackground(graphics);
        GameScreen.loadImage((byte) 1);
    }
}
