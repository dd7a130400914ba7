/*
 * Tests TextResource line splitting and GameScreen's text helpers: wrapping, number formatting,
 * width measuring, and whether the current page of a paged message is the last.
 */
package telsavo;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest {
  @BeforeClass public static void start() throws Exception {
    Game.start();
  }

  @Test public void linesSplitAtEachEndMarkUpToTheDoubleOne() {
    TextResource text = new TextResource("/telsavo/dat/tx", false);
    assertArrayEquals(new byte[] {24, 20}, text.getLine((byte) 14));            // OK
    assertArrayEquals(new byte[] {28, 29, 10, 16, 14}, text.getLine((byte) 78)); // STAGE
    assertNull(text.lines[79]);
    assertSame(text.lines[0], text.getLine((byte) -1));
    byte[] map = new TextResource("/telsavo/dat/bubble0.bin", true).getLine((byte) 0);
    assertEquals(2 + 29 * 26, map.length);
    TextResource lines = new TextResource("/telsavo/lines", false);   // A e B e C D e e
    assertArrayEquals(new byte[] {'B'}, lines.getLine((byte) 1));
    assertArrayEquals(new byte[] {'C', 'D'}, lines.getLine((byte) 2));
    assertNull(lines.lines[3]);
    // A binary resource longer than 3000 bytes yields a first line of exactly 3000 bytes.
    assertEquals(3000, new TextResource("/telsavo/Stage.class", true).lines[0].length);  // any long file
  }

  @Test public void shortTextIsOneLineAndEachForcedBreakEndsOne() throws Exception {
    Method split = GameScreen.class.getDeclaredMethod("splitLines", new Class[] {byte[].class, int.class});
    split.setAccessible(true);
    byte[][] lines = (byte[][]) split.invoke(null, new Object[] {new byte[] {1, 2}, Integer.valueOf(33)});
    assertArrayEquals(new byte[] {1, 2}, lines[0]);
    // Byte 109 forces a break and 100, a space, allows one. At width 5 this gives three lines, the
    // first ending at the 109.
    lines = (byte[][]) split.invoke(null, new Object[] {new byte[] {1, 109, 2, 109, 3, 100, 4, 5}, Integer.valueOf(5)});
    assertEquals(3, lines.length);
    assertArrayEquals(new byte[] {1, 109}, lines[0]);
  }

  @Test public void numbersArePaddedAndSigned() {
    // A negative number gets a leading 51 before digits padded to the width. A number wider than
    // the width keeps all six of its digits.
    assertArrayEquals(new byte[] {51, 0, 0, 7}, GameScreen.formatNumber(-7, 3));
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, GameScreen.formatNumber(123456, 5));
    // In smallFont, glyph 0 measures 7, the space 4 and glyph 1 5.
    assertEquals(7 + 4 + 5, GameScreen.measureText(new byte[] {0, 100, 1}, GameScreen.smallFont));
  }

  @Test public void pagedTextTellsWhenThePageIsTheLast() {
    Graphics g = Image.createImage(240, 320).getGraphics();
    byte[] help = PMIDlet.textData.getLine((byte) 46);
    GameScreen.pageIndex = 0;
    // drawMessage returns whether the current page is the last, and help has two pages.
    assertFalse(GameScreen.drawMessage(g, help));
    GameScreen.pageIndex = 1;
    assertTrue(GameScreen.drawMessage(g, help));
    byte[] oneLine = new byte[40];                  // 40 glyphs with a space at 30 wrap once
    oneLine[30] = 100;
    GameScreen.pageIndex = 0;
    assertTrue(GameScreen.drawMessage(g, oneLine));
  }
}
