/*
 * Entry 1's 5 opens stage select in state 14, offering only index 0 at first. After record 2 and
 * the flags are rewritten, -6 and 5 reopen it on the saved index 2. Keys 6 and 4 then wrap over 0
 * to 2, and -7 starts the chosen level.
 */
package telsavo;

import static org.junit.Assert.*;

import org.junit.Test;

public class StageSelectTest {
  @Test public void unlockedStagesWrapAndStartTheGame() throws Exception {
    PMIDlet m = Game.menu();
    assertEquals(14, Game.menuAfter(53));
    Game.press(54);
    assertEquals(0, m.menuScreen.loadId);           // only stage 1 before anything is unlocked

    SaveStore.writeBooleans((byte) 1, new boolean[] {true, false, true});
    SaveStore.writeBytes((byte) 2, new byte[] {2});
    assertEquals(2, Game.menuAfter(-6));            // back rereads the store
    Game.press(53);
    assertEquals(2, m.menuScreen.loadId);
    Game.press(54);
    assertEquals(0, m.menuScreen.loadId);
    Game.press(54);
    assertEquals(1, m.menuScreen.loadId);
    Game.press(52, 52);
    assertEquals(2, m.menuScreen.loadId);
    Game.press(-7);
    assertEquals(1, m.gameScreen.screenState);
    assertEquals(2, GameState.level);
    Game.waitFor(() -> GameState.state == 6, 10000);
  }
}
