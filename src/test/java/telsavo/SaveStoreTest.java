package telsavo;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveStoreTest {
  @BeforeClass public static void start() throws Exception {
    Game.start();
  }

  @Test public void intsTakeThreeBytesAndKeepTheLow24Bits() throws Exception {
    SaveStore.writeInts((byte) 3, new int[] {0, 255, 65536, 16777215, 16777217});
    assertEquals(15, SaveStore.readBytes(3, 5).length);
    assertArrayEquals(new int[] {0, 255, 65536, 16777215, 1}, SaveStore.readInts(3, 5));
  }

  @Test public void onlyAOneReadsAsTrueAndBytesComeBackWhole() throws Exception {
    SaveStore.writeBytes((byte) 1, new byte[] {1, 2, 0});
    boolean[] flags = SaveStore.readBooleans(1, 3);
    assertTrue(flags[0]);
    assertFalse(flags[1]);
    assertFalse(flags[2]);
    SaveStore.writeBytes((byte) 4, new byte[] {1, 2, 3, 4});
    assertEquals(4, SaveStore.readBytes(4, 3).length);
  }
}
