/*
 * Stores a score table and the rank 1 name. Two presses of 4 from entry 1 reach entry 7, whose 5
 * shows the table in state 6, with names read from records 4 onward.
 */
package telsavo;

import static org.junit.Assert.*;

import org.junit.Test;

public class HighScoresTest {
  @Test public void tableShowsTheStoredNamesAndScores() throws Exception {
    PMIDlet m = Game.menu();
    SaveStore.writeInts((byte) 3, new int[] {90000, 8000, 700, 60, 5});
    SaveStore.writeBytes((byte) 5, new byte[] {11, 14, 11});
    assertEquals(6, Game.menuAfter(52, 52, 53));
    byte[][] shown = (byte[][]) Game.get(m.menuScreen, "scoreDigits");
    // Each score is shown as five zero-padded digits, so 60 becomes 0, 0, 0, 6, 0.
    assertArrayEquals(new byte[] {9, 0, 0, 0, 0}, shown[0]);
    assertArrayEquals(new byte[] {0, 0, 0, 6, 0}, shown[3]);
    assertArrayEquals(new byte[] {0, 0, 0, 0, 5}, shown[4]);
    assertArrayEquals(new byte[] {13, 10, 27}, PMIDlet.scoreNames[0]);
    assertArrayEquals(new byte[] {11, 14, 11}, PMIDlet.scoreNames[1]);
    assertEquals(2, Game.menuAfter(-6));
  }
}
