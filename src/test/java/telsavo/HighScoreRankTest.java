/*
 * Each test ranks one score against a table of 500 down to 100. It sets game-over state 9 and
 * sends -6 straight to the play screen's key handler, which leaves rankIndex set, -1 meaning no
 * place.
 */
package telsavo;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoreRankTest {
  @BeforeClass public static void start() throws Exception {
    Game.start();
  }

  private static int rank(int score) {
    // The table is rewritten on every call, so the tests pass in any order.
    SaveStore.writeInts((byte) 3, new int[] {500, 400, 300, 200, 100});
    GameState.score = score;
    GameState.state = 9;
    Game.m.playScreen.onKeyPressed(-6);
    return GameState.rankIndex;
  }

  @Test public void aTieKeepsTheOlderEntryAbove() {
    assertEquals(3, rank(300));
    assertArrayEquals(new int[] {500, 400, 300, 300, 200}, SaveStore.readInts(3, 5));
  }

  @Test public void aTopScoreShiftsEveryOtherDown() {
    assertEquals(0, rank(600));
    assertArrayEquals(new int[] {600, 500, 400, 300, 200}, SaveStore.readInts(3, 5));
  }

  @Test public void aLowScoreChangesNothing() {
    assertEquals(-1, rank(100));
    assertArrayEquals(new int[] {500, 400, 300, 200, 100}, SaveStore.readInts(3, 5));
  }
}
