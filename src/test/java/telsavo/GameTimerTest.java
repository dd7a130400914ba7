package telsavo;

import static org.junit.Assert.*;

import org.junit.Test;

public class GameTimerTest {
  @Test public void countsDownToZeroAndStopsTiming() throws Exception {
    GameTimer timer = Game.start().gameScreen.timer;
    timer.timing = true;
    // A short countdown, expected to clear timing by itself once minutes and seconds reach 0.
    timer.setTimer(0, 2);
    long start = System.currentTimeMillis();
    // The 3.5 s limit leaves room beyond the expected two seconds.
    Game.waitFor(() -> !timer.timing, 3500);
    assertTrue(System.currentTimeMillis() - start > 1900);   // the first second is a whole one
    assertEquals(0, timer.minutes);
    assertEquals(0, timer.seconds);
    timer.setTimer(0, 1);                                     // a new countdown after the last
    assertTrue(timer.timing);
    Game.waitFor(() -> !timer.timing, 2500);
  }
}
