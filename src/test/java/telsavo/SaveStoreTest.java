/*
 * Exercises SaveStore's static record access in the running emulator. It covers three-byte int
 * packing, flag and byte reads, adding a record, and the zero defaults returned when the record
 * store cannot be opened.
 */
package telsavo;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStoreFullException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;

public class SaveStoreTest {
  @BeforeClass public static void start() throws Exception {
    Game.start();
  }

  @Test public void intsTakeThreeBytesAndKeepTheLow24Bits() throws Exception {
    // Five ints take 15 bytes. 16777217 is 2 to the 24th plus 1, so keeping only the low 24 bits
    // reads back 1.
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
    assertTrue(SaveStore.readBooleans(1, 2)[0]);    // fewer than the record holds
    SaveStore.writeBytes((byte) 4, new byte[] {1, 2, 3, 4});
    // readBytes returns the whole 4-byte record even though only 3 bytes are asked for.
    assertEquals(4, SaveStore.readBytes(4, 3).length);
  }

  @Test public void aRecordOfMoreThan48BytesIsAdded() throws Exception {
    // Seventeen ints take 51 bytes, and the new record reads back from id 9, after the eight made
    // at start, as all zeros.
    SaveStore.addRecord((byte) 2, (byte) 17);
    assertArrayEquals(new int[17], SaveStore.readInts(9, 17));
  }

  @Test public void aStoreThatCannotOpenGivesDefaults() throws Exception {
    MicroEmulator real = MIDletBridge.getMicroEmulator();
    ClassLoader loader = getClass().getClassLoader();
    // Every call on this record store manager throws RecordStoreFullException. The emulator proxy
    // hands it out and passes all other calls to the real emulator.
    Object full = Proxy.newProxyInstance(loader, new Class[] {RecordStoreManager.class},
        (p, m, a) -> { throw new RecordStoreFullException(); });
    MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(loader, new Class[] {MicroEmulator.class},
        (p, m, a) -> m.getName().equals("getRecordStoreManager") ? full : m.invoke(real, a)));
    try {
      new SaveStore(8);
      SaveStore.addRecord((byte) 0, (byte) 3);
      SaveStore.writeBooleans((byte) 1, new boolean[] {true});
      assertFalse(SaveStore.readBooleans(1, 1)[0]);
      assertArrayEquals(new int[5], SaveStore.readInts(3, 5));
      assertArrayEquals(new byte[1], SaveStore.readBytes(2, 1));
    } finally {
      // The real emulator is put back so that later tests see a working store.
      MIDletBridge.setMicroEmulator(real);
    }
  }
}
