/*
 * Draws the whole game display on a MIDP Canvas and turns key events into the codes the menu and
 * play screens expect. paint picks the menu or play screen from screenState, then draws the
 * floating text slots on top. Every paint also advances the shared blink flags that drawText and
 * the list helpers read, so blink speed follows the frame rate. Text is handled as byte arrays of
 * glyph codes drawn through SpriteSheet fonts, with helpers to format numbers and to measure,
 * align, wrap and page text. Layout is for a 240x320 area, and static state such as the page
 * index, wobble, slots and background image is shared by every caller.
 */
package telsavo;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas {
    private static boolean useAltPrefix = false;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Centres the 240x320 layout on the real screen; shift binds looser than minus, so this is
     * (screenWidth - 240) / 2, which is 0 for the default 240x320 and leaves hasOffset false.
     */
    public static int offsetX = screenWidth - 240 >> 1;
    public static int offsetY = screenHeight - 320 >> 1;
    public static boolean hasOffset = offsetX != 0 || offsetY != 0;
    /**
     * Page shown by drawPagedText; callers advance it and read the flag that method returns to
     * know when the last page is showing.
     */
    public static int pageIndex = 0;
    public static boolean lastPage = false;
    /**
     * drawText moves wobbleCounter by wobbleStep and flips the step's sign once the counter passes
     * 1 in size, so the counter swings between -2 and 2.
     */
    private static int wobbleCounter = 0;
    private static int wobbleStep = 1;
    public static boolean wobbleEnabled = true;
    public static boolean blinkOn = true;
    public static boolean blinkPhase = true;
    public static boolean blinkSlow = true;
    private static boolean drawOverlay = true;
    /**
     * Five floating-text slots are kept as parallel arrays indexed by slot number; spawnSlot fills
     * one and drawSlots animates and retires it.
     */
    private static boolean[] slotActive = new boolean[5];
    private static int[] slotX = new int[5];
    private static int[] slotY = new int[5];
    private static int[] slotFrames = new int[5];
    private static int[] slotTargetX = new int[5];
    private static int[] slotTargetY = new int[5];
    private static int[] slotLife = new int[5];
    private static byte[] slotFlags = new byte[5];
    private static byte[][] slotData = new byte[5][];
    private static int[] slotColor = new int[5];
    private static int[] slotMode = new int[5];
    private static final String[] imageNames = {"ps", "ss", "ss2"};
    /**
     * Index into imageNames of the image last requested; it is kept even when loading failed, so
     * the same index is not retried.
     */
    private static byte currentImageIndex = -1;
    private static Image backgroundImage = null;
    private static final byte[] smallWidths = {7, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6, 6, 7, 7, 5, 7, 7, 7, 8, 7, 7, 7, 7, 7, 7, 6, 7, 7, 8, 7, 7, 7, 7, 6, 5, 7, 7, 7, 8, 8, 4, 4, 4, 7, 9, 5, 6, 6, 6, 6, 4, 9, 8, 7, 6, 2, 8, 8, 10};
    private static final byte[] largeWidths = {6, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 6, 6, 5, 6, 6, 6, 7, 6, 6, 6, 6, 6, 6, 5, 6, 6, 7, 6, 6, 6, 6, 5, 5, 6, 6, 6, 8, 8, 4, 4, 4, 7, 7, 5, 6, 6, 5, 5, 4, 9, 7, 7, 6, 1, 8, 8, 8};
    private static final byte[] widthTableA = {14, 10, 14, 14, 15, 14, 14, 14, 13, 13, 13, 13, 13, 13, 11, 11, 13, 13, 10, 14, 14, 13, 16, 14, 13, 14, 14, 13, 14, 13, 14, 14, 16, 13, 14, 14, 14, 12, 9, 13, 13, 14, 13, 13, 6};
    private static final byte[] widthTableB = {9, 7, 9, 9, 10, 9, 9, 9, 9, 9, 9, 9, 9, 9, 8, 8, 9, 9, 7, 9, 9, 9, 10, 9, 9, 9, 9, 9, 9, 9, 9, 9, 10, 9, 9, 9, 9, 8, 7, 9, 9, 9, 9, 9, 5};
    private static final byte[] fontWidthsSmall = smallWidths;
    /**
     * A glyph's advance comes from its entry in the widths table given to the font.
     */
    public static final SpriteSheet smallFont = new SpriteSheet("a", 0, 5, 7, 8, fontWidthsSmall, null, false, null);
    private static final byte[] fontWidthsLarge = widthTableA;
    public static final SpriteSheet largeFont = new SpriteSheet("ag", 0, 5, 14, 16, fontWidthsLarge, null, false, null);
    private final byte columnCount = 4;
    private int[] rowHeights = new int[4];
    private int[] rowOffsets = new int[4];
    private int[] rowWidths = new int[4];
    public GameTimer timer;
    /**
     * 0 sends paint and keys to the menu screen and 1 to the play screen; any other value draws
     * only the slot overlay.
     */
    public byte screenState;
    private PMIDlet midlet;

    public static boolean justEntered = false;

    public GameScreen(PMIDlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.screenState = 0;
        this.timer = new GameTimer(this, 50);
        // The slot arrays are static, so creating a screen frees any slots left over from before.
        for (int i = 0; i < 5; i++)
            slotActive[i] = false;
    }

    /**
     * Reloads only when the index changes, and -1 drops the image. If loading fails the image
     * becomes null but the index is still stored, so later calls with that index do nothing until
     * another index is requested.
     */
    public static final void loadImage(byte index) {
        if (index != -1) {
            if (index != currentImageIndex) {
                try {
                    backgroundImage = Image.createImage("/telsavo/png/" + imageNames[index] + ".png");
                    currentImageIndex = index;
                } catch (IOException ex) {
                    backgroundImage = null;
                    currentImageIndex = index;
                }
            }
        } else {
            backgroundImage = null;
            currentImageIndex = index;
        }
    }

    public static final void drawBackground(Graphics graphics) {
        if (backgroundImage != null) {
            graphics.setColor(0);
            // Anchor 3 is HCENTER|VCENTER, so the image is centred on the middle of the 240x320
            // area.
            graphics.drawImage(backgroundImage, 120, 160, 3);
        }
    }

    protected final void paint(Graphics graphics) {
       int margin = 30;
        graphics.setColor(0);
        // The clip first spans the physical screen plus a 30-pixel margin, so the clear covers any
        // border around the centred area.
        graphics.setClip(0, 0, screenWidth + margin, screenHeight + margin);
        // Taken together, the two tests clear the area only when a play screen exists and
        // GameState.state is not 13, 5 or 3; otherwise nothing is cleared here.
        if (((midlet.playScreen == null) || (GameState.state != 13))) {
            if ((midlet.playScreen != null) && (GameState.state != 5) && (GameState.state != 3))
                graphics.fillRect(0, 0, screenWidth + margin, screenHeight + margin);
        }
        // From here on, drawing uses 240x320 logical coordinates; the translation is undone at the
        // end of paint so the next frame starts from the physical origin.
        if (hasOffset)
            graphics.translate(offsetX, offsetY);
        graphics.setClip(0, 0, 240, 320);
        // blinkOn flips every frame, blinkPhase every second frame and blinkSlow every fourth,
        // giving three blink rates from one counter.
        blinkOn = !blinkOn;
        if (blinkOn)
            blinkPhase = !blinkPhase;
        if ((blinkPhase) && (blinkOn))
            blinkSlow = !blinkSlow;
        switch (screenState) {
            case 0:
                try {
                    // The menu always gets a full black clear first.
                    graphics.fillRect(0, 0, screenWidth + margin, screenHeight + margin);
                    midlet.menuScreen.paint(graphics);
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
                break;
            case 1:
                try {
                    midlet.playScreen.paint(graphics);
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
                break;
            default:
                break;
        }
        try {
            // Slots are drawn after the screen so they sit on top; a NullPointerException there is
            // printed and the frame still completes.
            if (drawOverlay)
                drawSlots(graphics);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        if ("S60".equals("s40")) {
            System.gc();
        }
        if (hasOffset)
            graphics.translate(-offsetX, -offsetY);
    }

    protected final void keyPressed(int keyCode) {
        switch (screenState) {
            case 0:
                midlet.menuScreen.handleKey(keyCode);
                break;
            case 1:
                try {
                    // Direction and fire keys become number-key codes before the play screen sees
                    // them; a RuntimeException from the play screen is swallowed so one key cannot
                    // break input handling.
                    int key = translateKey(keyCode);
                    handleNumKey(key);
                    midlet.playScreen.onKeyPressed(key);
                    return;
                } catch (RuntimeException ex) {
                }
            default:
                break;
        }
    }

    /**
     * While key 53 is pressed, a held 52 or 54 from GameTimer.heldKey is remembered so
     * keyReleased can resend it; any other key clears it.
     */
    private final void handleNumKey(int keyCode) {
        // Example: with 52 held, pressing 53 stores 52; releasing 53 then presses 52 again in
        // keyReleased.
        int held = GameTimer.heldKey;
        if (keyCode == 53) {
            switch (held) {
                case 52:
                case 54:
                    GameTimer.resendKey = held;
                    break;
                default:
                    break;
            }
        } else
            GameTimer.resendKey = 0;
    }

    /**
     * Codes -7 and -6 and key code 8 get fixed number codes; every other code is returned as its
     * game action, which translateKey then maps.
     */
    public final int mapKey(int keyCode) {
        switch (keyCode) {
            case -7:
                return 54;
            case -6:
                return 52;
            case 8:
                return 53;
        }
        return getGameAction(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        if (screenState == 1) {
            int key = translateKey(keyCode);
            midlet.playScreen.onKeyReleased(key);
            // A key stored by handleNumKey is pressed once more after the release, then cleared.
            if (GameTimer.resendKey != 0) {
                midlet.playScreen.onKeyPressed(GameTimer.resendKey);
                GameTimer.resendKey = 0;
            }
        }
    }

    /**
     * Using the Canvas game action constants, UP becomes KEY_NUM2 (50), LEFT KEY_NUM4 (52), RIGHT
     * KEY_NUM6 (54), DOWN KEY_NUM8 (56) and FIRE KEY_NUM5 (53); -6, -7 and keys with none of these
     * actions pass through unchanged.
     */
    private int translateKey(int keyCode) {
        if ((keyCode != -6) && (keyCode != -7)) {
            if (2 == mapKey(keyCode)) {
                keyCode = 52;
            } else if (5 == mapKey(keyCode)) {
                keyCode = 54;
            } else if (6 == mapKey(keyCode)) {
                keyCode = 56;
            } else if (1 == mapKey(keyCode)) {
                keyCode = 50;
            } else if (8 == mapKey(keyCode)) {
                keyCode = 53;
            }
        }
        return keyCode;
    }

    public final void forwardKey(int keyCode) {
        // The key is passed on only while the play screen is showing and GameState.state is 5.
        if ((screenState == 1) &&
                (GameState.state == 5)) {
            midlet.playScreen.handleGameKey(keyCode);
        }
    }

    /**
     * Builds glyph codes equal to the digit values, zero-padded to minWidth, with glyph 51 first
     * for a negative value. Example: -42 with minWidth 3 gives digits "42" and width 3; the last
     * three chars of "00000000042" are "042", so the result is {51, 0, 4, 2}.
     */
    public static final byte[] formatNumber(int value, int minWidth) {
        int negative = 0;
        int offset = 0;
        if (value < 0) {
            negative = 1;
            offset = 1;
        }

        String digits = String.valueOf(Math.abs(value));
        int width = Math.max(digits.length(), minWidth);
        char[] chars = new char[width];
        byte[] result = new byte[width + offset];
        // The padding comes from these nine leading zeros, so minWidth can add at most nine of
        // them.
        StringBuffer buffer = new StringBuffer("000000000").append(digits);
        buffer.getChars(buffer.length() - width, buffer.length(), chars, 0);
        if (negative != 0)
            result[0] = 51;
        for (int i = offset; i < width + offset; i++) {
            result[i] = (byte) Character.digit(chars[i - offset], 10);
        }

        return result;
    }

    /**
     * Sums the glyph advances: 4 for a space, otherwise the glyph's entry in the width table, or
     * the font's fixed width when there is no table. A RuntimeException inside the loop, such as a
     * code beyond the table, adds 4 and ends the sum there.
     */
    public static final int measureText(byte[] text, SpriteSheet font) {
        int length = text.length;
        int width = 0;
        try {
            for (int i = 0; i < length; i++) {
                byte c = text[i];
                // glyph code 100 is a space
                if (c == 100) {
                    width += 4;
                } else {
                    int advance = font.width;
                    if (font.widths != null) {
                        advance = font.widths[c];
                    }
                    width += advance;
                }
            }
        } catch (RuntimeException ex) {
            width += 4;
        }
        return width;
    }

    public static final void drawText(Graphics graphics, byte[] text, int x, int y, byte align, SpriteSheet font) {
        // The wobble advances once per drawText call, and only on frames where blinkOn is true, so
        // more text on screen makes it move faster.
        if (wobbleEnabled && blinkOn) {
            if (Math.abs(wobbleCounter) > 1) {
                wobbleStep = -wobbleStep;
            }
            wobbleCounter += wobbleStep;
        }
        int length = text.length;
        int penX = 0;
        int textWidth = measureText(text, font);
        // align packs the horizontal mode in its high nibble (0 starts at x, 1 centres on x, 2
        // ends at x) and the vertical mode in its low nibble, which is passed to font.draw; for
        // example 18 (0x12) centres on x with vertical mode 2.
        byte alignMode = (byte) (align >> 4 & 0xF);
        byte valign = (byte) (align & 0xF);
        switch (alignMode) {
            case 1:
                penX = -(textWidth >> 1);
                break;
            case 2:
                penX = -textWidth;
        }
        for (int i = 0; i < length; i++) {
            byte ch = 0;
            try {
                ch = text[i];
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
            if (ch != 100) {
                // Glyph 45 is drawn 3 pixels lower, and glyphs 43 and 42 shift sideways by the
                // wobble in opposite directions, which makes the markers added by concatBytes
                // sway.
                int rise = ch == 45 ? 3 : 0;
                int wobble = 0;
                if ((wobbleEnabled) && ((ch == 42) || (ch == 43))) {
                    if (ch == 43)
                        wobble = -wobbleCounter;
                    else
                        wobble = wobbleCounter;
                }
                font.draw(graphics, ch, x + penX + wobble, y + rise, 0, valign);
                int advance = font.width;

                if (font.widths != null) {
                    advance = font.widths[ch];
                }
                penX += advance;
            } else {
                penX += 4;
            }
        }
    }

    /**
     * Wraps the text to width/6 glyphs per line, draws the lines of page pageIndex, and returns
     * true when this page shows the end of the text. Each line takes lineHeight + font.height
     * pixels, and height divided by that gives the lines per page. If splitLines throws, the
     * preset one-line array is drawn instead.
     */
    public static final boolean drawPagedText(Graphics graphics, byte[] text, int x, int y, int width, int height, int lineHeight, byte align, SpriteSheet font, boolean showPageNumber) {
        byte[] slash;
        int lineStep = lineHeight + font.height;
        int perPage = height / lineStep;
        int charsPerLine = width / 6;
        boolean done = false;
        byte[][] lines = { {14, 27, 27, 24, 27} };

        try {
            lines = splitLines(text, charsPerLine);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
        for (int line = 0; line < perPage; line++) {
            if (pageIndex * perPage + line < lines.length) {
                byte[] page = lines[(line + pageIndex * perPage)];
                try {
                    drawText(graphics, page, x, y + lineStep * line, align, font);
                } catch (RuntimeException ex) {
                }
            } else {
                done = true;
            }
        }
        if (showPageNumber) {
            slash = new byte[]{58};
            // The page total rounds up: 7 lines at 3 per page gives 7/3 = 2, plus 1 for the
            // remainder, so 3 pages; the label at (120, 310) is the current page, glyph 58, then
            // the total.
            int pages = lines.length / perPage;
            if (lines.length % perPage != 0) {
                pages++;
            }
            drawText(graphics,
                     concatBytes(
                             concatBytes(formatNumber(pageIndex + 1, 1), slash, false),
                     formatNumber(pages, 1), false)
                     , 120, 310, (byte) 18, smallFont);
        }

        // This is also true when the page is exactly full, e.g. page 0 with 3 lines at 3 per page.
        if ((pageIndex + 1) * perPage >= lines.length) {
            done = true;
        }
        return done;
    }

    /**
     * Pages the text in a 200x214 box starting at y 53 and centred on x 120 (align 17), with 10
     * pixels between lines and a page counter; width 200 gives 33 glyphs per line.
     */
    public static final boolean drawMessage(Graphics graphics, byte[] text) {
        int left = 120;
        int pageHeight = 214;
        int top = 53;
        int spacing = 10;
        SpriteSheet font = smallFont;
        int pageWidth = 200;
        return drawPagedText(graphics, text, left, top, pageWidth, pageHeight, spacing, (byte) 17, font, true);
    }

    public static final void drawTwoColumns(Graphics graphics, byte[][] left, byte[][] right, int x, int y) {
        if (left != null) {
            drawLines(graphics, left, x, y, (byte) 0);
        }
        if (right != null) {
            // The right column is mirrored to 240 - x and right-aligned to it (align 32).
            drawLines(graphics, right, 240 - x, y, (byte) 32);
        }
    }

    public static final void drawList(Graphics graphics, byte[][] items, byte[] values, int x, int y) {
        SpriteSheet font = smallFont;
        int length = items.length;
        // Uses the same spacing formula as drawLines, so each value lines up with its item; e.g. y
        // 60 and 5 items with a font height of 10 would give (320 - 90) / 5 = 46 pixels per row.
        int rowSpacing = (320 - (y + font.height + 20)) / length;
        if (items != null) {
            drawLines(graphics, items, x, y, (byte) 0);
        }
        if (values != null) {
            for (int i = 0; i < length; i++) {
                drawText(graphics, formatNumber(values[i], 1), 240 - x, y + rowSpacing * i, (byte) 32, font);
            }
        }
    }

    public static final void drawLines(Graphics graphics, byte[][] lines, int x, int y, byte align) {
        SpriteSheet font = smallFont;
        int length = lines.length;
        int rowSpacing = (320 - (y + font.height + 20)) / length;
        for (int i = 0; i < length; i++) {
            // The row at GameState.rankIndex is skipped on frames where blinkOn is true, so that
            // row blinks.
            if ((GameState.rankIndex != i) || (!blinkOn)) {
                drawText(graphics, lines[i], x, y + rowSpacing * i, align, font);
            }
        }
    }

    /**
     * Draws labels at the bottom corners: the left one starts at x 7 (align 2) and the right one
     * ends at x 233 (align 34). When useAltPrefix is set, the left label gets glyph 55 and a space
     * before it, and the right label a space and glyph 56 after it.
     */
    public static final void drawOptions(Graphics graphics, byte[] left, byte[] right) {
       byte[] prefixLeft = {55, 100};
       byte[] prefixRight = {100, 56};
            SpriteSheet font = smallFont;
            if (left != null) {
                if (useAltPrefix) {
                    left = concatBytes(prefixLeft, left, false);
                }
                drawText(graphics, left, 7, 310, (byte)2, font);
            }
            if (right != null) {
                if (useAltPrefix) {
                    right = concatBytes(right, prefixRight, false);
                }
                drawText(graphics, right, 233, 310, (byte)34, font);
            }
    }

    public static final void drawHelp(Graphics graphics) {
        byte[] text = PMIDlet.textData.getLine((byte) 36);
        SpriteSheet font = smallFont;
        // Shown only while blinkPhase is true, which toggles every second frame, so this line
        // blinks more slowly than blinkOn.
        if (blinkPhase) {
            drawText(graphics, text, 120, 213, (byte) 18, font);
            if (useAltPrefix) {
                drawText(graphics, PMIDlet.textData.getLine((byte) 57), 120, 267, (byte) 18, font);
            }
        }
    }

    /**
     * Cuts the text into lines of at most maxLen glyphs, breaking after the last space (100)
     * within the limit, or at the first glyph 109 in range. breaks holds each line's end index,
     * which is also the next line's start. Example: 50 glyphs, maxLen 33, last space at 28: end
     * moves back from 33 to 28, breaks {29, 50}, lines [0,29) and [29,50). Text of maxLen glyphs
     * or fewer gives one line.
     */
    private static final byte[][] splitLines(byte[] text, int maxLen) {
        int length = text.length;
        int divisor = maxLen;
        int[] breaks = new int[length / divisor + 5 + maxLen];
        int count = 0;
        int start = 0;
        int end = start + maxLen;
        while (end < length) {
            int cut;
            for (cut = start + 1; (text[cut] != 109) &&
                    (cut < end); cut++) {
            }
            // A run longer than maxLen with no space is cut at maxLen.
            for (; (text[end] != 100) && (end > start); end--) {
            }
            if (end == start) {
                end = start + maxLen;
            }
            if (text[cut] == 109) {
                end = cut;
            }
            // The space or 109 glyph stays at the end of the current line, and the next line
            // starts after it.
            start = end + 1;
            breaks[count] = start;
            count++;
            end = start + maxLen;
            // Once the remainder fits on one line, its end is recorded and the loop finishes.
            if (end > length - 1) {
                breaks[count] = length;
                count++;
            }
        }
        if (count < 1) {
            count = 1;
            breaks[0] = length;
        }
        byte[][] lines = new byte[count][];
        lines[0] = copyRange(text, 0, breaks[0]);
        for (int line = 1; line < count; line++) {
            lines[line] = copyRange(text, breaks[(line - 1)], breaks[line]);
        }
        return lines;
    }

    /**
     * Copies the half-open range [from, to).
     */
    public static final byte[] copyRange(byte[] source, int from, int to) {
        byte[] copy = new byte[to - from];
        System.arraycopy(source, from, copy, 0, copy.length);
        return copy;
    }

    /**
     * Joins the two arrays; with wrap true the result is also framed as {43, 100} + result + {100,
     * 42}, glyphs that drawText sways in opposite directions.
     */
    public static final byte[] concatBytes(byte[] first, byte[] second, boolean wrap) {
       byte[] suffix = {100, 42};
        byte[] prefix = {43, 100};
        int len1 = first.length;
        int len2 = second.length;
        byte[] result = new byte[len1 + len2];
        System.arraycopy(first, 0, result, 0, len1);
        System.arraycopy(second, 0, result, len1, len2);
        if (wrap) {
            result = concatBytes(concatBytes(prefix, result, false), suffix, false);
        }
        return result;
    }

    /**
     * Claims the first of the five slots that is free and returns its index, or -1 if all are
     * busy. life is the number of frames a slot rests before it sinks, and -1 keeps it until
     * clearSlots. A color of -1 takes the default.
     */
    public static final int spawnSlot(int x, int y, int targetX, int targetY, int life, byte[] data, int color, byte flags, int mode) {
        int slotCount = 5;
        int defaultColor = 16755200;
        int slot = -1;
        int index = 0;
        while (index < slotCount) {
            if (slotActive[index]) {
                index++;
                continue;
            }
            slotActive[index] = true;
            // positions are kept in 1/32 pixel units
            slotX[index] = (x << 5);
            slotY[index] = (y << 5);
            slotTargetX[index] = (targetX << 5);
            // The target is set 10 pixels above the given y.
            slotTargetY[index] = (targetY - 10 << 5);
            slotFrames[index] = 0;
            slotLife[index] = life;
            slotData[index] = data;
            if (color == -1) {
                color = defaultColor;
            }
            slotColor[index] = color;
            slotFlags[index] = flags;
            slotMode[index] = mode;
            slot = index;
            break;
        }
        return slot;
    }

    /**
     * Frees every active slot and drops its text.
     */
    public static final void clearSlots(byte[] data) {
        for (int index = 0; index < 5; index++) {
            if (slotActive[index]) {
                slotActive[index] = false;
                slotData[index] = null;
            }
        }
    }

    private static final void drawSlots(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        SpriteSheet font = largeFont;
        int slotLimit = 5;
        int frozen = 0;
        for (int index = 0; index < slotLimit; index++) {
            if (slotActive[index]) {
                if (frozen == 0) {
                    // Each frame a slot covers a fifth of the remaining distance (integer division
                    // in 1/32-pixel units), so it eases in; e.g. from x 0 to 100 the first step is
                    // 3200 / 5 = 640 units, or 20 pixels.
                    slotX[index] += (slotTargetX[index] - slotX[index]) / 5;
                    slotY[index] += (slotTargetY[index] - slotY[index]) / 5;
                    if (slotLife[index] > -1) {
                        if (slotFrames[index] < slotLife[index]) {
                            slotFrames[index]++;
                        } else {
                            // Once its life is used up, the target drops 800 units (25 pixels)
                            // further every frame, and the slot is freed once its top passes y
                            // 320.
                            slotTargetY[index] += 800;
                            if (slotY[index] >> 5 > 320) {
                                slotData[index] = null;
                                slotActive[index] = false;
                            }
                        }
                    }
                }
                byte flags = slotFlags[index];
                // The box is 14 pixels wider and 10 taller than the text, which is drawn inset by
                // 7 and 5. flags align this box the way drawText's align byte does, except that
                // mode 50 always centres it.
                int width = measureText(slotData[index], font) + 14;
                int height = font.height + 10;
                int baseOffset = 0;
                int left = slotX[index] >> 5;
                int top = slotY[index] >> 5;
                byte alignMode = (byte) (flags >> 4 & 0xF);
                byte valign = (byte) (flags & 0xF);
                if (slotMode[index] != 50) {
                    if (alignMode == 1) {
                        left -= (width - baseOffset >> 1);
                    } else if (alignMode == 2) {
                        left -= (width - baseOffset);
                    } else if (alignMode == 0) {
                        left -= baseOffset;
                    }
                } else
                    left -= (width >> 1);
                if (valign == 1) {
                    top -= (height >> 1);
                } else if (valign == 2) {
                    top -= height;
                }
                try {
                    // While GameState.state is 5, slot text shows only on frames where blinkOn is
                    // true.
                    if ((GameState.state != 5) || (blinkOn)) {
                        drawText(graphics, slotData[index], left + 7, top + 5, (byte) 0, font);
                    }
                } catch (NullPointerException ex) {
                }
            }
        }
    }
}
