package telsavo;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Static wrapper over one RecordStore. Every call opens the store and closes it again, so no
 * handle stays open between calls.
 */
class SaveStore {
  /**
   * 48 zero bytes used as the initial contents of new records. A longer record gets blank bytes of
   * its own length.
   */
  private static final byte[] blankRecord = {
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
  };
  /**
   * Null whenever the store is closed; open and close use this to avoid a double open or close.
   */
  private static RecordStore store = null;

  /**
   * Indicates whether or not the SaveStore is newly created.
   */
  public static boolean isNew = false;

  /**
   * Filled by writeInts with 3 for each value.
   */
  private static int[] lengths = null;


//******************************************************************************
//* Constructor
//******************************************************************************

  /**
   * Constructs a new SaveStore, checking whether the given number of records exists.
   */
  public SaveStore(int init) {
    // Opening failures are only logged, so isNew stays false and no records get created.
    try {
      // isNew becomes true when fewer than init records exist. It is never reset back to false.
      checkStore(init);
      System.out.println("registro instanciado");
    }
    catch (RecordStoreException rx) { rx.printStackTrace(); }
  }


//******************************************************************************
//* Helper Methods - RecordStore Management
//******************************************************************************

  /**
   * Checks that the correct number of records exist.
   * @throws RecordStoreException If the store cannot be read.
   */
  private static final void checkStore(int init) throws RecordStoreException {
    try {
      //Open the RecordStore if it is not already open.
      if (store == null)
        open();

      //Now, check that every record necessary already exists.
      if (store.getNumRecords() < init)
        isNew = true;

      //Close the RecordStore.
      close();
    }
    catch (RecordStoreNotOpenException rx) { rx.printStackTrace(); }
  }

  /**
   * Opens the RecordStore.
   * @throws RecordStoreException If the store cannot be opened; it is logged and passed on.
   */
  private static void open() throws RecordStoreException {
    if (store == null) {
      // The second argument creates the store if it is missing. The name must stay the same, or
      // saved data is no longer found.
      try { store = RecordStore.openRecordStore("abg998ab", true); }
      catch (RecordStoreFullException fx) { fx.printStackTrace(); throw fx; }
      catch (RecordStoreNotFoundException nx) { nx.printStackTrace(); throw nx; }
      catch (RecordStoreException ex) { ex.printStackTrace(); throw ex; }
    }
  }

  /**
   * Closes the RecordStore.
   */
  private static void close() {
    if (store != null) {
      try { store.closeRecordStore(); }
      catch (RecordStoreNotOpenException rx) { rx.printStackTrace(); }
      catch (RecordStoreException ex) { ex.printStackTrace(); }
      // Cleared even when closing fails, so the next open makes a new attempt.
      store = null;
    }
  }

  /**
   * Adds a record of the given type.
   * @param type The type of the recordStore data. 0 for bytes, 1 for booleans, and 2 for integers (3bytes).
   */
  public static void addRecord(byte type, byte toUpdateLength) {
    // Each record is added with its own open and close. Records receive IDs in the order of these
    // calls.
    try {
      if (store == null)
        open();

      //add a new record
      int length = toUpdateLength;
      // Type 2 stores three bytes per int, so a length of 5 becomes 15 bytes.
      if (type == 2)
        length *= 3;
      // Failures are logged and skipped, which shifts the IDs of every record added after this
      // one.
      store.addRecord(length > blankRecord.length ? new byte[length] : blankRecord, 0, length);
      System.out.println("Creado registro tipo " + type + ", longitud " + length);
      System.out.println();
    }
    catch (RecordStoreNotOpenException rx) { rx.printStackTrace(); }
    catch (RecordStoreFullException fx) { fx.printStackTrace(); }
    catch (RecordStoreException sx) { sx.printStackTrace(); }

    //close the RecordStore
    close();
    store = null;
  }


//******************************************************************************
//* Public Write Methods
//******************************************************************************

  /**
   * Sets the RecordStore to contain the given values for booleans.
   * This MUST be the correct length for the Record - not necessarily the length that is already saved.
   * @param id The RecordID to be updated.
   * @param values The booleans to write to the RecordStore.
   */
  public static void writeBooleans(byte id, boolean[] values) {
    //Translate the booleans to bytes.
    byte[] booleans = new byte[values.length];

    for (int index = 0; index < values.length;  index++) {
      if (values[index])
        booleans[index] = 1;
      else
        booleans[index] = 0;
    }

    //Write the bytes to the RecordStore.
    try {
      open();

      int valLength = values.length;
      // Replaces the whole record, so its length becomes values.length whatever it was before.
      store.setRecord(id, booleans, 0, valLength);

      System.out.println("escritas booleanas en ID " + id);
      for (int index = 0; index < booleans.length; index++)
        System.out.print(",  " + booleans[index]);
    }
    catch (RecordStoreNotOpenException rx) { rx.printStackTrace(); }
    catch (InvalidRecordIDException sx) { sx.printStackTrace(); }
    catch (RecordStoreFullException fx) { fx.printStackTrace(); }
    catch (RecordStoreException ex) { ex.printStackTrace(); }
    close();
  }

  /**
   * Sets the RecordStore to contain the given values for bytes.
   * This MUST be the correct length for the Record - not necessarily the length that is already saved.
   * @param id The RecordID to be updated.
   * @param values The bytes to write to the RecordStore.
   */
  public static void writeBytes(byte id, byte[] values) {
    //Write the bytes to the RecordStore.
    try {
      open();

      int valLength = values.length;
      // Same replace rule as writeBooleans: the record afterwards holds exactly values.length
      // bytes.
      store.setRecord(id, values, 0, valLength);

      System.out.println("escrito booleanas en ID " + id);
      for (int index = 0; index < values.length; index++)
        System.out.print(",  " + values[index]);
    }
    catch (RecordStoreNotOpenException rx) { rx.printStackTrace(); }
    catch (InvalidRecordIDException sx) { sx.printStackTrace(); }
    catch (RecordStoreFullException fx) { fx.printStackTrace(); }
    catch (RecordStoreException ex) { ex.printStackTrace(); }
    close();
  }

  /**
   * Sets the RecordStore to contain the given values for integers (3 bytes).
   * This MUST be the correct length for the Record - not necessarily the length that is already saved.
   * If an integer exceeds 0x00FFFFFF (= 16777215), then its stored value will be incorrect.
   * @param id The RecordID to be updated.
   * @param values The integers to write to the RecordStore.
   */
  public static void writeInts(byte id, int[] values) {
    int vallen = values.length;
    // Written here but never read anywhere in this class.
    lengths = new int[vallen];

    //Translate the integers to bytes.
    byte[] ints = new byte[vallen * 3];

    for (int index = 0; index < vallen; index++) {
      //Translate each int index with 3 bytes.
      byte[] temp = intToBytes(values[index]);
      int element = 0;

      // Fills slots index*3 to index*3+2 big-endian. For example, 250000 becomes 0x03, 0xD0, 0x90.
      for (int second = index * 3; second < (index + 1) * 3; second++) {
        //Stop once this value's bytes are used up.
        if (element >= temp.length) {
          //Done with this one.
          System.out.println();
          // intToBytes always returns 3 bytes, so this branch is never reached and lengths is only
          // set here.
          lengths[index] = temp.length;
          break;
        }
        else {
          System.out.print(", elem = " + temp[element]);
          ints[second] = temp[element];
          element++;
        }
      }
    }

    //Write the bytes to the RecordStore.
    try {
      open();

      // The record ends up holding 3 * values.length bytes.
      store.setRecord(id, ints, 0, ints.length);

      System.out.println("escrito INTS en ID " + id);
      for (int c = 0; c < ints.length; c++)
        System.out.print(",  " + ints[c]);
    }
    catch (RecordStoreNotOpenException rx) { rx.printStackTrace(); }
    catch (InvalidRecordIDException sx) { sx.printStackTrace(); }
    catch (RecordStoreFullException fx) { fx.printStackTrace(); }
    catch (RecordStoreException ex) { ex.printStackTrace(); }
    close();
  }

  /**
   * Translates an integer into three bytes.
   * @param temp The integer to turn into its respective bytes.
   * @return The three bytes that represent the lower 24 bits of the integer.
   */
  private static byte[] intToBytes(int temp) {
    //Only use the lower 3 bytes; if > 16777215, value returned will be INCORRECT
    return new byte[] {
      (byte)((temp & 0x00FF0000) >> 16), (byte)((temp & 0x0000FF00) >> 8),
      (byte)((temp & 0x000000FF) >> 0)
    };
  }


//******************************************************************************
//* Public Read Methods
//******************************************************************************

  /**
   * Reads the desired booleans from the RecordStore.
   * @param id The RecordID to be read.
   * @param length The number of values to read from the RecordStore.
   * @return boolean[] The values read from the RecordStore.
   */
  public static boolean[] readBooleans(int id, int length) {
    // If the read fails, the array is returned with every entry false.
    boolean[] booleans = new boolean[length];

    //Read the booleans from the RecordStore.
    try {
      open();
      // Only a byte equal to 1 counts as true. Bytes of a record longer than length are left out.
      byte[] bytes = store.getRecord(id);

      System.out.println("leido booleanas en ID " + id);
      for (int index = 0; index < bytes.length; index++)
        System.out.print(",  " + bytes[index]);

      for (int index = 0; index < bytes.length && index < length; index++) {
        //Convert the remaining bytes into booleans.
        if (bytes[index] == 1)
          booleans[index] = true;
        else
          booleans[index] = false;
      }
    }
    catch (RecordStoreNotOpenException rx) { rx.printStackTrace(); }
    catch (InvalidRecordIDException sx) { sx.printStackTrace(); }
    catch (RecordStoreException ex) { ex.printStackTrace(); }
    close();

    return booleans;
  }

  /**
   * Reads the desired bytes from the RecordStore.
   * @param id The RecordID to be read.
   * @return byte[] The values read from the RecordStore.
   */
  public static byte[] readBytes(int id, int length) {
    // A failed read returns length zeros; otherwise the whole record is returned, whatever its
    // length.
    byte[] bytes = new byte[length];

    //Read the bytes from the RecordStore.
    try {
      open();
      bytes = store.getRecord(id);

      System.out.println("leido bytes en ID " + id);
      for (int index = 0; index < bytes.length; index++)
        System.out.print(",  " + bytes[index]);
    }
    catch (RecordStoreNotOpenException rx) { rx.printStackTrace(); }
    catch (InvalidRecordIDException sx) { sx.printStackTrace(); }
    catch (RecordStoreException ex) { ex.printStackTrace(); }
    close();

    return bytes;
  }

  /**
   * Reads the desired ints from the RecordStore.
   * @param id The RecordID to be read.
   * @param length The number of values to read from the RecordStore.
   * @return int[] The values read from the RecordStore.
   */
  public static int[] readInts(int id, int length) {
    //Translate the bytes to ints.
    int[] ints = new int[length];

    //Read the bytes from the RecordStore.
    try {
      open();

      // The record must hold at least 3 * length bytes, or the index goes out of bounds and the
      // exception is not caught.
      byte[] bytes = store.getRecord(id);

      int recent = 0;
      for (int index = 0; index < length; index++) {
        // Java bytes are signed, so each one is shifted into 0 to 255 before combining.
        int fir = bytes[recent];
        int sec = bytes[recent + 1];
        int thir = bytes[recent + 2];

        //Transform the negatives into positive numbers.
        if (fir < 0)
          fir += 256;
        if (sec < 0)
          sec += 256;
        if (thir < 0)
          thir += 256;

        // Big-endian, matching intToBytes: 0x03,0xD0,0x90 gives 250000.
        ints[index] = fir << 16;
        ints[index] |= sec << 8;
        ints[index] |= thir;

        recent += 3;
      }

      System.out.println("leido enteros en ID " + id);
      for (int c = 0; c < bytes.length; c++)
        System.out.print(",  " + bytes[c]);
    }
    catch (RecordStoreNotOpenException rx) { rx.printStackTrace(); }
    catch (InvalidRecordIDException sx) { sx.printStackTrace(); }
    catch (RecordStoreException ex) { ex.printStackTrace(); }
    close();

    // Zeros are returned for any slot not filled because of a store error.
    return ints;
  }
}
