/*
 * Entry 2 opens help in state 3 on page 0. Keys 6 and 4 turn the pages, -6 leaves from any page,
 * and 6 on the last page also returns to menu state 2.
 */
package telsavo;

import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {
  @Test public void pagesTurnAndLeadBackToTheMenu() throws Exception {
    Game.menu();
    assertEquals(3, Game.menuAfter(54, 53));
    assertEquals(0, GameScreen.pageIndex);
    Game.press(54);
    assertEquals(1, GameScreen.pageIndex);
    Game.waitFor(() -> GameScreen.lastPage, 2000);   // page 2 of 2 is the last
    Game.press(52);
    assertEquals(0, GameScreen.pageIndex);
    assertEquals(2, Game.menuAfter(-6));

    Game.press(53);
    assertEquals(0, GameScreen.pageIndex);
    Game.press(54);
    Game.waitFor(() -> GameScreen.lastPage, 2000);
    assertEquals(2, Game.menuAfter(54));
  }
}
