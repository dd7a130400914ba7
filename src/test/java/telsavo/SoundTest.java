/*
 * Selects menu entry 4 and presses 5 twice. The first press clears sound flag 0 in memory and in
 * record 1 and stops playback. The second sets both again and restarts it, and the menu stays in
 * state 2.
 */
package telsavo;

import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {
  @Test public void soundEntryFlipsSavesAndStopsOrStartsTheMusic() throws Exception {
    PMIDlet m = Game.menu();
    Game.press(54, 54, 54);
    assertEquals(4, m.menuScreen.menuIndex);
    Game.press(53);
    assertFalse(PMIDlet.savedFlags[0]);
    assertFalse(SaveStore.readBooleans(1, 3)[0]);
    assertFalse(SoundPlayer.playing);
    Game.press(53);
    assertTrue(PMIDlet.savedFlags[0]);
    assertTrue(SaveStore.readBooleans(1, 3)[0]);
    assertTrue(SoundPlayer.playing);
    assertEquals(2, m.menuScreen.state);
  }
}
