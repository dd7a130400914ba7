package telsavo;

import static org.junit.Assert.*;

import org.junit.Test;

public class LevelMapTest {
  @Test public void spawnTilesBecomeSpawnPointsThatAReloadKeeps() {
    LevelMap map = new LevelMap();
    // A full load builds the spawn points from the map's spawn tiles and clears those tiles to 0.
    GameState.needsReload = true;
    map.loadScenario(1);                            // two bubbles, one each way
    assertEquals(2, map.spawnPoints[0][0]);
    assertArrayEquals(new int[] {1, 28, 20, -3}, map.spawnPoints[1]);
    assertArrayEquals(new int[] {1, 204, 20, 3}, map.spawnPoints[2]);
    assertEquals(0, map.tiles[3][3]);
    // Tile 98 is the hidden extra life.
    assertEquals(98, map.tiles[5][12]);

    int[][] points = map.spawnPoints;
    map.tiles[5][12] = 71;
    map.tiles[10][18] = 0;
    GameState.needsReload = false;                  // the reload after a lost life
    map.loadScenario(1);
    // Without needsReload the spawn points are kept, the same array.
    assertSame(points, map.spawnPoints);
    assertEquals(2, map.spawnPoints[0][0]);
    assertEquals(53, map.tiles[10][18]);            // broken tiles come back
    assertEquals(0, map.tiles[5][12]);              // the extra life does not
  }
}
