package telsavo;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class PlayTest {
  @Test public void walkClimbFireSplitAndCountDown() throws Exception {
    Stage s = Game.play();
    int[] xs = Game.ints(s, "xs");
    int[] ys = Game.ints(s, "ys");
    int countdown = GameState.countdown;
    Game.hold(54, 300);
    // Positions are pixels times 128.
    assertTrue(xs[0] > 116 << 7);
    int x = xs[0];
    Game.hold(52, 300);
    assertTrue(xs[0] < x);

    Game.place(s, 0, 180, 200);                     // at the foot of the ladder
    Game.hold(50, 400);
    assertTrue(ys[0] < 190 << 7);
    assertEquals(6, Stage.playerState);             // holding on to the ladder
    Game.place(s, 0, 60, 200);
    Game.hold(50, 300);
    assertEquals(200 << 7, ys[0]);                  // no ladder here

    PMIDlet.random = new Random(1);                 // no fruit from this pop
    Game.place(s, 0, 116, 200);
    Game.place(s, 1, 116, 120);
    Game.press(53);
    Game.waitFor(() -> s.types[1] != 1, 2000);
    assertEquals(12, s.types[1]);                   // the hit bubble became a pop effect
    // A type 1 bubble splits into exactly two of type 2.
    int half = Game.slot(s, 2, 1);                  // two bubbles of the next size, no more
    assertTrue(Game.slot(s, 2, half) != 0);
    assertEquals(0, Game.slot(s, 2, Game.slot(s, 2, half)));
    // Splitting a type 1 bubble scores 30.
    assertEquals(30, GameState.score);
    // The countdown falls while play runs.
    Game.waitFor(() -> GameState.countdown < countdown, 3000);
  }
}
