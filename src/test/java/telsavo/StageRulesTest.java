/*
 * Calls Stage's private rules directly by reflection on the stage that play() started, with the
 * game timer paused. All tests share that one stage, so pops and spawns from earlier tests stay in
 * its slots for later ones.
 */
package telsavo;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

public class StageRulesTest {
  private static Stage s;

  @BeforeClass public static void play() throws Exception {
    s = Game.play();
    Game.m.gameScreen.timer.paused = true;          // no frames run while the tests work
    Thread.sleep(200);
  }

  /** Calls the Stage's own private method of that name with int arguments. */
  private int call(String name, int... args) throws Exception {
    // Each argument is boxed and typed as int so that getDeclaredMethod finds the int signature. A
    // void method's null result is returned as 0.
    Class[] types = new Class[args.length];
    Object[] values = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      types[i] = int.class;
      values[i] = Integer.valueOf(args[i]);
    }
    Method m = Stage.class.getDeclaredMethod(name, types);
    m.setAccessible(true);
    Object result = m.invoke(s, values);
    return result == null ? 0 : ((Integer) result).intValue();
  }

  private void split(int i) throws Exception {
    call("splitBubble", i);
  }

  @Test public void splitsScoreRunsAndCountTheBubblesLeft() throws Exception {
    GameState.score = 0;
    // A split gives the two halves the parent's horizontal speed and its negation, here 200 and
    // -200.
    Game.ints(s, "speedX")[1] = 200;
    split(1);
    assertEquals(12, s.types[1]);
    int a = Game.slot(s, 2, 1), b = Game.slot(s, 2, a);
    assertEquals(200, Game.ints(s, "speedX")[a]);
    assertEquals(-200, Game.ints(s, "speedX")[b]);
    assertEquals(30, GameState.score);
    split(a);
    assertEquals(30 + 40, GameState.score);
    split(b);                                       // the same size again: twice the points
    assertEquals(30 + 40 + 80, GameState.score);
    // liveCount counts smallest bubbles still to pop. One type 1 bubble counts as 4, so splits
    // leave it at 4 and only popping a type 3 lowers it.
    assertEquals(4, Stage.liveCount);
    split(Game.slot(s, 3, 0));                            // the smallest pops
    assertEquals(3, Stage.liveCount);

    GameState.needsReload = true;
    s.map.loadScenario(23);
    s.loadLevel(23);
    assertEquals(3 * 8, Stage.liveCount);           // three of the largest

    boolean[] alive = (boolean[]) Game.get(s, "alive");
    // With every bubble gone and a countdown of 10, one update clears the stage into state 3 and
    // adds 3 times 10 points.
    for (int i = 1; i < 50; i++)
      alive[i] = false;
    Stage.liveCount = 0;
    GameState.countdown = 10;
    GameState.score = 0;
    s.update();
    assertEquals(3, GameState.state);
    assertEquals(30, GameState.score);
  }

  @Test public void aShieldPopsABubbleOnTheFloorLine() throws Exception {
    Game.place(s, 0, 116, 200);
    // spawn returns the new slot. A type 2 bubble on the player's spot, with mode 3 set, ends with
    // mode 2 and the bubble turned to type 13.
    int i = call("spawn", 116 << 7, 200 << 7, 0, 0, 2);
    Stage.mode = 3;
    call("handleCollisions", i);
    assertEquals(2, Stage.mode);
    assertEquals(13, s.types[i]);
  }

  @Test public void dropChanceGrowsWithTheSizePopped() throws Exception {
    GameState.level = 0;
    boolean[] alive = (boolean[]) Game.get(s, "alive");
    for (int i = 1; i < 50; i++)                    // no fruit from the other tests' pops
      alive[i] &= s.types[i] < 20 || s.types[i] > 22;
    PMIDlet.random = new Random() {
      public int nextInt() { return 2 * 10; }      // a roll of 10 out of 200
    };
    // A type 0 pop drops nothing at this roll.
    split(call("spawn", 60 << 7, 100 << 7, 0, 0, 0));
    assertEquals(0, Game.slot(s, 20, 0) + Game.slot(s, 21, 0) + Game.slot(s, 22, 0));
    split(call("spawn", 60 << 7, 100 << 7, 0, 0, 2));   // 4 * 3 = 12: this one drops
    assertTrue(Game.slot(s, 20, 0) != 0);
    PMIDlet.random = new Random();
  }

  @Test public void brickDebrisIsNoShot() throws Exception {
    s.activeCount = 1;                              // one wire out
    // A type 50 object that is moved and then put through the collision check leaves activeCount
    // unchanged.
    int i = call("spawn", 60 << 7, 40 << 7, 0, 0, 50);
    call("moveSprite", i);
    call("handleCollisions", i);
    assertEquals(1, s.activeCount);
  }
}
