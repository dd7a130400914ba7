/*
 * Four presses of 6 from entry 1 land on entry 6 because entry 5 is skipped. Key 5 opens state 5,
 * switches the music to track 1 and scrolls the text, and -6 returns to state 2 with track 0.
 */
package telsavo;

import static org.junit.Assert.*;

import org.junit.Test;

public class CreditsTest {
  @Test public void creditsScrollWithTheirTrackAndGoBack() throws Exception {
    PMIDlet m = Game.menu();
    Game.press(54, 54, 54, 54);
    assertEquals(6, m.menuScreen.menuIndex);
    assertEquals(5, Game.menuAfter(53));
    assertEquals(Byte.valueOf((byte) 1), Game.get(SoundPlayer.class, "currentMidi"));
    Game.waitFor(() -> ((Integer) Game.get(m.menuScreen, "scrollPos")).intValue() > 60, 3000);
    assertEquals(2, Game.menuAfter(-6));
    assertEquals(Byte.valueOf((byte) 0), Game.get(SoundPlayer.class, "currentMidi"));
  }
}
