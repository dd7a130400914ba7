/*
 * Clears stage 1 and checks the bonus, the clear track and what -6 saves. It then sets level 23 so
 * that the next clear leads to the ending pages, and after them to the menu with no rank.
 */
package telsavo;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class LevelClearTest {
  /** Leaves one smallest bubble above the player and fires at it. */
  private static void popLast() throws Exception {
    Stage s = Game.world();
    boolean[] alive = (boolean[]) Game.get(s, "alive");
    // Only slot 1 stays alive, as one type 3 bubble counted by liveCount 1, so a single hit
    // empties the stage.
    for (int i = 2; i < 50; i++)
      alive[i] = false;
    PMIDlet.random = new Random(1);                 // no fruit from the pop
    Stage.liveCount = 1;
    s.types[1] = 3;
    Game.place(s, 1, 116, 120);
    Game.place(s, 0, 116, 200);
    Game.press(53);
    Game.waitFor(() -> Stage.mode == 4, 3000);     // set last on clearing
    assertEquals(3, GameState.state);
  }

  @Test public void clearingSavesTheNextStageAndTheLastLeadsToTheEnding() throws Exception {
    Game.play();
    PMIDlet m = Game.m;
    popLast();
    // The clear adds 3 points per countdown unit left to the 50 from the pop. For example,
    // StageRulesTest gets 30 from a countdown of 10.
    assertEquals(50 + 3 * GameState.countdown, GameState.score);
    assertEquals(Byte.valueOf((byte) 2), Game.get(SoundPlayer.class, "currentMidi"));
    Game.press(-6);
    assertEquals(1, GameState.level);
    // Clearing stage index 0 stores index 1 in record 2 and sets flag 2 of record 1.
    assertArrayEquals(new byte[] {1}, SaveStore.readBytes(2, 1));
    assertTrue(SaveStore.readBooleans(1, 3)[2]);
    Game.waitFor(() -> GameState.state == 6, 10000);
    assertEquals(2, Game.world().map.spawnPoints[0][0]);

    Game.press(53);
    // With level 23, this clear counts as the last, so -6 opens the ending in state 10.
    GameState.level = 23;
    popLast();
    Game.press(-6);
    assertEquals(10, GameState.state);              // the ending pages
    assertEquals(0, GameScreen.pageIndex);
    Game.press(54);
    assertEquals(1, GameScreen.pageIndex);
    Game.waitFor(() -> GameScreen.lastPage, 2000);
    Game.press(54);                                 // no high score: back to the menu
    assertEquals(0, m.gameScreen.screenState);
    assertEquals(2, m.menuScreen.state);
    assertEquals(-1, GameState.rankIndex);
  }
}
