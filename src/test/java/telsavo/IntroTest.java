/*
 * At start, 6 leaves state 0 as it is. The first 5 reaches state 1 with no player created yet, and
 * the second reaches menu state 2 and starts track 0.
 */
package telsavo;

import static org.junit.Assert.*;

import org.junit.Test;

public class IntroTest {
  @Test public void fiveTwiceReachesTheMenuAndPlaysItsTrack() throws Exception {
    Game.start();
    assertEquals(0, Game.menuAfter(54));
    assertEquals(1, Game.menuAfter(53));
    assertNull(SoundPlayer.player);
    assertEquals(2, Game.menuAfter(53));
    assertNotNull(SoundPlayer.player);
    assertTrue(SoundPlayer.playing);
    assertEquals(Byte.valueOf((byte) 0), Game.get(SoundPlayer.class, "currentMidi"));
  }
}
