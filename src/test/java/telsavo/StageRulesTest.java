package telsavo;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

public class StageRulesTest {
  private Stage s;

  private void split(int i) throws Exception {
    Method m = Stage.class.getDeclaredMethod("splitBubble", new Class[] {int.class});
    m.setAccessible(true);
    m.invoke(s, new Object[] {Integer.valueOf(i)});
  }

  @Test public void splitsScoreRunsAndCountTheBubblesLeft() throws Exception {
    s = Game.play();
    Game.m.gameScreen.timer.paused = true;          // no frames run while the test works
    Thread.sleep(200);
    GameState.score = 0;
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
    assertEquals(4, Stage.liveCount);
    split(Game.slot(s, 3, 0));                            // the smallest pops
    assertEquals(3, Stage.liveCount);

    GameState.needsReload = true;
    s.map.loadScenario(23);
    s.loadLevel(23);
    assertEquals(3 * 8, Stage.liveCount);           // three of the largest

    boolean[] alive = (boolean[]) Game.get(s, "alive");
    for (int i = 1; i < 50; i++)
      alive[i] = false;
    Stage.liveCount = 0;
    GameState.countdown = 10;
    GameState.score = 0;
    s.update();
    assertEquals(3, GameState.state);
    assertEquals(30, GameState.score);
  }
}
