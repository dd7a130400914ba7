/*
 * Plays stage 1 and loses a life by a bubble touch, then another by the countdown. Each loss
 * passes state 12, where 5 reloads into state 6 and a second 5 resumes play in state 5. With no
 * lives left, the loss ends in state 9.
 */
package telsavo;

import static org.junit.Assert.*;

import org.junit.Test;

public class DeathTest {
  @Test public void aTouchOrTimeUpCostsALifeUntilTheGameIsOver() throws Exception {
    Stage s = Game.play();
    Game.place(s, 1, 116, 165);                     // a bubble on the player's head
    Game.waitFor(() -> Stage.mode == 1, 2000);
    Game.waitFor(() -> GameState.state == 12, 4000);
    assertEquals(2, GameState.lives);
    Game.press(53);                                 // reload the stage
    Game.waitFor(() -> GameState.state == 6, 5000);
    assertEquals(0, Stage.mode);
    // liveCount is back at 4, so the reload restored the stage's bubble.
    assertEquals(4, Stage.liveCount);
    Game.press(53);
    assertEquals(5, GameState.state);

    GameState.countdown = 1;                        // time up
    Game.waitFor(() -> GameState.state == 12, 6000);
    assertEquals(1, GameState.lives);
    Game.press(53);
    Game.waitFor(() -> GameState.state == 6, 5000);
    Game.press(53);

    GameState.lives = 0;
    // The stage is fetched again so that the bubble is placed in the one the play screen is
    // running now.
    s = Game.world();
    Game.place(s, 1, 116, 165);
    Game.waitFor(() -> GameState.state == 9, 6000);  // game over
    assertEquals(0, GameState.lives);
  }
}
