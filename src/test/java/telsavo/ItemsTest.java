package telsavo;

import static org.junit.Assert.*;

import org.junit.Test;

public class ItemsTest {
  private Stage s;

  /** Fires from x on the floor (or the platform top at y 112) and waits for the shots to end. */
  private void fire(int x, int y) throws Exception {
    // Types 30, 31 and 32 are the shot kinds; waiting for none keeps earlier shots out of the
    // count.
    Game.waitFor(() -> findType(30) + findType(31) + findType(32) == 0, 5000);
    Game.place(s, 0, x, y);
    Game.press(53);
    Game.waitFor(() -> findType(30) + findType(31) + findType(32) == 0, 5000);
  }

  /** Shoots the hidden tile in column col and waits until its item falls on the player. */
  private void reveal(int col) throws Exception {
    // A hidden tile holds 70 plus the type of the item it drops; once shot it becomes 71.
    int type = s.map.tiles[5][col] - 70;
    fire(col * 8 + 4, 200);
    assertEquals(71, s.map.tiles[5][col]);
    // The item is gone once it falls on the player and takes effect.
    Game.waitFor(() -> findType(type) == 0, 4000);
  }

  @Test public void wiresClearTilesAndRevealEveryItem() throws Exception {
    s = Game.play();
    int score = GameState.score;
    reveal(12);
    assertEquals(score + 120, GameState.score);     // fruit, its points shown as a popup
    assertTrue(findType(40) != 0);
    reveal(14);
    assertEquals(30, s.shotMode);
    // The first wire pick-up gives shot mode 30 with two shots out at once.
    assertEquals(2, s.maxActive);
    reveal(11);
    assertEquals(4, GameState.lives);
    reveal(16);
    assertEquals(3, Stage.mode);
    reveal(17);                                     // the clock pops falling bubbles down to size 3
    Game.waitFor(() -> findType(0) + findType(1) + findType(2) == 0, 5000);

    fire(188, 112);                                 // from the platform, the push block with an item
    assertEquals(0, s.map.tiles[10][22] + s.map.tiles[10][23] + s.map.tiles[10][24]);
    assertTrue(findType(21, 188) != 0);                  // the block's own item, dropped where it stood
    fire(212, 112);                                 // the breakable run down
    assertEquals(0, s.map.tiles[6][26] + s.map.tiles[7][26] + s.map.tiles[8][26]);

    reveal(13);
    assertEquals(31, s.shotMode);
    reveal(15);
    assertEquals(32, s.shotMode);
    // The third mode allows three shots at once.
    assertEquals(3, s.maxActive);
    fire(28, 200);                                  // the breakable floor under the bubbles' room
    // Row 12 breaks in columns 0 to 7; column 8 keeps tile 22.
    for (int c = 0; c < 8; c++)
      assertEquals(0, s.map.tiles[12][c]);
    assertEquals(22, s.map.tiles[12][8]);
  }

  private int findType(int type) throws Exception {
    return findType(type, -1);
  }

  /** The slot of a live object of the type (at pixel x, unless x is -1), or 0. */
  private int findType(int type, int x) throws Exception {
    int i = Game.slot(s, type, 0);
    // Positions are pixels shifted left by 7, so x << 7 is compared.
    while (i != 0 && x >= 0 && Game.ints(s, "xs")[i] != x << 7)
      i = Game.slot(s, type, i);
    return i;
  }
}
