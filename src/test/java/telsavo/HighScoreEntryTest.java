/*
 * Loses the last life with 30000 points. Key -6 then stores the score and opens name entry in menu
 * state 10. Keys 2, 8 and 6 edit the three characters until -6 saves them and shows the table in
 * state 6.
 */
package telsavo;

import static org.junit.Assert.*;

import org.junit.Test;

public class HighScoreEntryTest {
  @Test public void aHighScoreIsStoredAndNamed() throws Exception {
    Stage s = Game.play();
    PMIDlet m = Game.m;
    GameState.lives = 0;
    GameState.score = 30000;
    Game.place(s, 1, 116, 165);
    Game.waitFor(() -> GameState.state == 9, 6000);
    Game.press(-6);
    // 30000 ranks fourth among the start-up defaults, so 25000 moves down and 15000 drops off.
    assertArrayEquals(new int[] {250000, 100000, 50000, 30000, 25000}, SaveStore.readInts(3, 5));
    assertEquals(0, m.gameScreen.screenState);
    assertEquals(10, m.menuScreen.state);
    Thread.sleep(200);                              // a frame draws the title slot
    assertTrue(java.util.Arrays.asList((byte[][]) Game.get(GameScreen.class, "slotData"))
        .contains(PMIDlet.textData.getLine((byte) 40)));
    Game.press(50);                                 // A to B
    Game.press(54);
    Game.press(56);                                 // A to 9
    Game.press(54, 54, 50, 50);                     // A to C
    Game.press(-6);
    // Names sit in records 4 to 8 in rank order, so the new rank 3 name goes to record 7 and the
    // old one moves to record 8.
    assertArrayEquals(new byte[] {11, 9, 12}, SaveStore.readBytes(7, 3));
    assertArrayEquals(new byte[] {13, 10, 27}, SaveStore.readBytes(8, 3));
    assertEquals(6, m.menuScreen.state);
    assertEquals(3, GameState.rankIndex);
  }
}
