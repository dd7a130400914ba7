package telsavo;

import static org.junit.Assert.*;

import org.junit.Test;

public class GameTimerTest {
  @Test public void countsDownToZeroAndStopsTiming() throws Exception {
    GameTimer timer = Game.start().gameScreen.timer;
    timer.timing = true;
    timer.setTimer(0, 2);
    Game.waitFor(() -> !timer.timing, 3500);
    assertEquals(0, timer.minutes);
    assertEquals(0, timer.seconds);
  }
}
