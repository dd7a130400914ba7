/*
 * From main menu entry 1, two presses of 6 reach entry 3. There, 5 opens state 4, where 5 changes
 * nothing and 4 or -6 return to menu state 2 with entry 3 still selected.
 */
package telsavo;

import static org.junit.Assert.*;

import org.junit.Test;

public class ControlsTest {
  @Test public void controlsOpenAndGoBack() throws Exception {
    PMIDlet m = Game.menu();
    assertEquals(4, Game.menuAfter(54, 54, 53));
    assertEquals(2, Game.menuAfter(52));
    assertEquals(4, Game.menuAfter(53));
    assertEquals(2, Game.menuAfter(-6));
    assertEquals(3, m.menuScreen.menuIndex);
  }
}
