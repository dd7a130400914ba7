/*
 * Key 4 from entry 1 wraps to entry 8, whose 5 opens the quit prompt in state 11. Either 4 or -6
 * returns to state 2. A prompt reopened with 5 keeps the MIDlet current until 6 ends it.
 */
package telsavo;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
  @Test public void quitPromptGoesBackOrEndsTheMidlet() throws Exception {
    PMIDlet m = Game.menu();
    Game.press(52);
    assertEquals(8, m.menuScreen.menuIndex);
    assertEquals(11, Game.menuAfter(53));
    assertEquals(2, Game.menuAfter(52));
    assertEquals(2, Game.menuAfter(53, -6));
    Game.press(53);
    assertSame(m, MIDletBridge.getCurrentMIDlet());
    Game.press(54);
    Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != m, 2000);
  }
}
