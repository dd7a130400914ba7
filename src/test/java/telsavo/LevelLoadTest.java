/*
 * Two presses of 5 from the menu enter state 13 while stage 1 loads. State 6 follows once the 29
 * by 26 map, spawn points, background, one type 1 bubble (liveCount 4) and a countdown of 100 are
 * set. Key 5 then starts play.
 */
package telsavo;

import static org.junit.Assert.*;

import org.junit.Test;

public class LevelLoadTest {
  @Test public void stageOneLoadsItsMapAndBubblesThenPlays() throws Exception {
    Game.menu();
    Game.press(53, 53);
    assertEquals(13, GameState.state);
    Game.waitFor(() -> GameState.state == 6, 10000);
    Stage s = Game.world();
    assertEquals(29, LevelMap.mapWidth);
    assertEquals(26, LevelMap.mapHeight);
    assertEquals(93, s.map.tiles[5][14]);
    assertEquals(1, s.map.spawnPoints[0][0]);
    assertArrayEquals(new int[] {1, 28, 20, -3}, s.map.spawnPoints[1]);
    assertNotNull(Game.get(s.map, "background"));
    assertEquals(1, s.types[1]);
    assertEquals(4, Stage.liveCount);
    assertEquals(100, GameState.countdown);
    Game.press(53);
    assertEquals(5, GameState.state);
  }
}
