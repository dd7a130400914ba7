/*
 * Steps through the main menu with 6 and then with 4, starting from entry 1. Entry 5 is never
 * selected, the index wraps between 8 and 1, and the state stays 2 throughout.
 */
package telsavo;

import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
  @Test public void entriesCycleSkippingTheDisabledOnes() throws Exception {
    PMIDlet m = Game.menu();
    assertEquals(1, m.menuScreen.menuIndex);
    int[] next = {2, 3, 4, 6, 7, 8, 1};
    for (int i = 0; i < next.length; i++) {
      Game.press(54);
      assertEquals(next[i], m.menuScreen.menuIndex);
    }
    int[] previous = {8, 7, 6, 4, 3, 2, 1};
    for (int i = 0; i < previous.length; i++) {
      Game.press(52);
      assertEquals(previous[i], m.menuScreen.menuIndex);
    }
    assertEquals(2, m.menuScreen.state);
  }
}
