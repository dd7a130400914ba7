package telsavo;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless host and drives it by keys.
 */
class Game {
  static PMIDlet m;

  static PMIDlet start() throws Exception {
    // The system class loader means the static fields the tests read and set are the ones the
    // MIDlet itself uses.
    Headless.main(new String[] {"--appclassloader", "system", "telsavo.PMIDlet"});
    waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof PMIDlet
        && ((PMIDlet) MIDletBridge.getCurrentMIDlet()).loadStep > 5, 10000);
    m = (PMIDlet) MIDletBridge.getCurrentMIDlet();
    return m;
  }

  /** From the start to the main menu. */
  static PMIDlet menu() throws Exception {
    start();
    // Pressing 53 twice goes from the intro to the press-key screen, then to the main menu.
    press(53, 53);
    return m;
  }

  /** From the start into play on the stage that stage select offers first (stage 1 on a new store). */
  static Stage play() throws Exception {
    menu();
    // The first 53 opens stage select from entry 1; the second starts the offered stage.
    press(53, 53);
    waitFor(() -> GameState.state == 6, 10000);
    press(53);
    waitFor(() -> GameState.state == 5, 2000);
    return world();
  }

  static void press(int... keys) throws InterruptedException {
    for (int i = 0; i < keys.length; i++)
      hold(keys[i], 120);
  }

  /** Presses the keys and returns the menu screen's state. */
  static int menuAfter(int... keys) throws InterruptedException {
    press(keys);
    return m.menuScreen.state;
  }

  static void hold(int key, int ms) throws InterruptedException {
    // Keys go straight to the canvas handlers. The sleeps give the game thread time to act on each
    // event.
    m.gameScreen.keyPressed(key);
    Thread.sleep(ms);
    m.gameScreen.keyReleased(key);
    Thread.sleep(60);
  }

  interface Check { boolean ok() throws Exception; }

  static void waitFor(Check check, long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    // Polls every 20 ms. The last check can come up to 20 ms past the deadline before the timeout
    // is thrown.
    while (!check.ok()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      Thread.sleep(20);
    }
  }

  static Stage world() throws Exception {
    return (Stage) get(m.playScreen, "world");
  }

  static Object get(Object owner, String name) throws Exception {
    Field f = field(owner, name);
    // A Class owner means a static field, so the instance argument is null.
    return f.get(owner instanceof Class ? null : owner);
  }

  static int[] ints(Object owner, String name) throws Exception {
    return (int[]) get(owner, name);
  }

  static void set(Object owner, String name, Object value) throws Exception {
    field(owner, name).set(owner instanceof Class ? null : owner, value);
  }

  private static Field field(Object owner, String name) throws Exception {
    Class c = owner instanceof Class ? (Class) owner : owner.getClass();
    // getDeclaredField looks only at the exact class, not its superclasses, so the field must be
    // declared there.
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  /** The first live slot after index after holding an object of the type, or 0 when none does. */
  static int slot(Stage s, int type, int after) throws Exception {
    boolean[] alive = (boolean[]) get(s, "alive");
    // Scans slots after + 1 through 49. A result of 0 also means none was found.
    for (int i = after + 1; i < 50; i++)
      if (alive[i] && s.types[i] == type)
        return i;
    return 0;
  }

  /** Puts slot i at pixel x, y (bottom-centre for the player, centre for bubbles), at rest. */
  static void place(Stage s, int i, int x, int y) throws Exception {
    ints(s, "speedX")[i] = 0;
    ints(s, "speedY")[i] = 0;
    // Positions are fixed point with 7 fraction bits; x 116 is stored as 116 << 7 = 14848.
    ints(s, "xs")[i] = x << 7;
    ints(s, "ys")[i] = y << 7;
  }
}
