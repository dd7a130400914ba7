/*
 * Starts the MIDlet and checks that the intro shows on the game screen in state 0. It also checks
 * that the store holds eight records of defaults: flags true, false, false, stage 0, five
 * descending scores and five equal names.
 */
package telsavo;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
  @Test public void loadingCreatesTheStoreAndShowsTheIntro() throws Exception {
    PMIDlet m = Game.start();
    Game.waitFor(() -> Display.getDisplay(m).getCurrent() == m.gameScreen, 2000);
    assertNotNull(m.playScreen);
    assertEquals(0, m.gameScreen.screenState);
    assertEquals(0, m.menuScreen.state);

    RecordStore store = RecordStore.openRecordStore("abg998ab", false);
    assertEquals(8, store.getNumRecords());
    store.closeRecordStore();
    boolean[] flags = SaveStore.readBooleans(1, 3);
    assertTrue(flags[0]);
    assertFalse(flags[1]);
    assertFalse(flags[2]);
    assertArrayEquals(new byte[] {0}, SaveStore.readBytes(2, 1));
    assertArrayEquals(new int[] {250000, 100000, 50000, 25000, 15000}, SaveStore.readInts(3, 5));
    for (int id = 4; id <= 8; id++)
      assertArrayEquals(new byte[] {13, 10, 27}, SaveStore.readBytes(id, 3));
  }
}
