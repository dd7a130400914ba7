/*
 * Pauses play with -6 into state 0, where the timer stops and the countdown holds. Keys 6 and 4
 * move over entries 0 to 4, skipping 2. Key 5 or -7 acts on the selection: entry 1 flips the sound
 * flag, and entries 3 and 4 open prompts in states 8 and 7 that -6 closes.
 */
package telsavo;

import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
  private static Object selected() throws Exception {
    return Game.get(Game.m.playScreen, "selected");
  }

  @Test public void pauseMenuChoosesAsksAndGoesBack() throws Exception {
    Game.play();
    PMIDlet m = Game.m;
    Game.press(-6);
    assertEquals(0, GameState.state);
    assertTrue(m.gameScreen.timer.paused);
    int countdown = GameState.countdown;
    Game.press(54);
    assertEquals(Integer.valueOf(1), selected());
    Game.press(53);                                 // sound
    assertFalse(SaveStore.readBooleans(1, 3)[0]);
    Game.press(-7);
    assertTrue(SaveStore.readBooleans(1, 3)[0]);
    Game.press(54);
    assertEquals(Integer.valueOf(3), selected());   // vibration is skipped
    Game.press(53);
    assertEquals(8, GameState.state);               // back to the menu?
    Game.press(-6);
    assertEquals(0, GameState.state);
    Game.press(54, 53);
    assertEquals(7, GameState.state);               // quit?
    Game.press(-6, 52, 52, 52);
    assertEquals(Integer.valueOf(0), selected());
    assertEquals(countdown, GameState.countdown);
    Game.press(53);                                 // continue
    assertEquals(5, GameState.state);
    assertFalse(m.gameScreen.timer.paused);

    // -7 also pauses the game, and 4 from entry 0 wraps to entry 4, the quit prompt.
    Game.press(-7, 52, 53);
    assertEquals(7, GameState.state);
    Game.press(52);                                 // 4 does not answer the prompt
    assertEquals(7, GameState.state);
    // Back on entry 3, the first -7 opens its prompt in state 8 and the next -7 accepts it.
    Game.press(-6, 52, -7);
    Game.press(-7);                                 // yes, to the main menu
    assertEquals(0, m.gameScreen.screenState);
    assertEquals(2, m.menuScreen.state);
  }
}
