/*
 * Writes every saved record, then repeats the start-up reads by hand on the open store. A
 * SaveStore finds the store complete, a new MenuScreen loads the settings and the saved stage, and
 * the score table it opens shows the written values.
 */
package telsavo;

import static org.junit.Assert.*;

import org.junit.Test;

public class PersistenceTest {
  @Test public void theNextStartReadsWhatWasSaved() throws Exception {
    PMIDlet m = Game.menu();
    Game.press(54, 54, 54);
    Game.press(53);                                 // sound off
    SaveStore.writeBooleans((byte) 1, new boolean[] {false, false, true});
    SaveStore.writeBytes((byte) 2, new byte[] {5});
    SaveStore.writeInts((byte) 3, new int[] {7, 6, 5, 4, 3});
    SaveStore.writeBytes((byte) 4, new byte[] {12, 24, 30});

    // the next start: the store is found complete, so nothing is overwritten
    SaveStore.isNew = false;
    new SaveStore(8);
    assertFalse(SaveStore.isNew);
    MenuScreen menu = new MenuScreen(m, false);
    menu.loadSettings();
    assertFalse(PMIDlet.savedFlags[0]);
    assertEquals(5, menu.loadId);
    m.menuScreen = menu;
    // Entry 7 in state 2 opens the table, which reloads the scores and names from the store.
    menu.state = 2;
    menu.menuIndex = 7;
    Game.press(53);
    assertEquals(7, PMIDlet.scores[0]);
    assertArrayEquals(new byte[] {12, 24, 30}, PMIDlet.scoreNames[0]);
  }
}
