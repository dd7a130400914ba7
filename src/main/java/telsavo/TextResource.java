package telsavo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Used to store multiple lines of text as one.
 */
public class TextResource {

  /**
   * The lines extracted from the given file.
   */
  public byte[][] lines;

  /**
   * Creates a TextResource with lines parsed from the given file name.
   * @param source The file containing the desired text lines.
   * @param single If there is to be one line after all.
   */
  public TextResource(String source, boolean single) {
    //set up the variables
    InputStream in;

    //open an input stream on the class-path source
    try {
      in = getClass().getResourceAsStream(source);
    }
    catch (RuntimeException rx) {
      in = null;
    }

    // A null stream fails on the first read with an exception that is not caught.
    try {
      //Get the bytes.
      int i = 0;
      // Input is capped at 3000 bytes; anything after that is ignored.
      byte[] bytes = new byte[3000];
      DataInputStream ds = new DataInputStream(in);

      do {
        int numRead = ds.read(bytes, i, bytes.length - i);
        // At end of stream this adds -1, so i ends up one below the true count.
        i += numRead;
        // Also stops once the buffer is full.
        if (numRead == -1 || i > bytes.length - 1)
          break;
      }
      while (true);
      ds.close();

      int length;
      if (single == false) {
        length = i;
      }
      else {
        // One extra byte compensates for the -1 above, which a full buffer never took.
        length = Math.min(i + 1, bytes.length);
      }

      if (single == false) {
        //Initialize the line array to the maximum number of lines possible.
        lines = new byte[80][];

        //Separate the bytebuffer into separate lines.
        try {
          // A failure part way through leaves the lines already split, with the remaining slots
          // null.
          splitLines(bytes, length);
        }
        catch (RuntimeException rx) { }
      }
      else {
        //Fill the first line with the bytes, and that's it.
        lines = new byte[1][length];

        for (int index = 0; index < length; index++)
          lines[0][index] = bytes[index];
      }
    }
    catch (IOException ex) { }
  }

  /**
   * Obtains the given line.
   * @param line The line to return.
   * @return The bytes of the given line.
   */
  public final byte[] getLine(byte line) {
    try {
      return lines[line];
    }
    catch (ArrayIndexOutOfBoundsException ax) {
      System.out.println("error dic linea " + line);
      ax.printStackTrace();
      // Out-of-range lines fall back to line 0. A negative byte index lands here too.
      return lines[0];
    }
  }

  /**
   * Separates the buffer into lines at each separator byte (101).
   * @param text The text to analyze.
   * @param length The number of bytes to scan.
   */
  private final void splitLines(byte[] text, int length) {
    int index = 0; //the line currently being worked on
    int first = 0; //the most recent beginning of a line.
    int marker = 0;

    do {
      // Byte 101 ends a line. Two of them in a row end the text.
      if (text[marker] == (byte)101) {
        //Separate the current line into its own array.
        int pageSize = marker - first;
        byte[] page = new byte[pageSize];

        //Copy over the letters into a brand-new working buffer.
        for (int copy = 0; copy < pageSize; copy++)
          page[copy] = text[copy + first];

        // Input is limited to 80 lines; a further separator throws and is swallowed by the caller.
        lines[index] = page;
        index++;
        marker++;
        first = marker;

        //If it is the end of all the text...
        if (text[marker] == (byte)101)
          marker = text.length;
      }
      else {
        //Mark the next potential character.
        marker++;
      }
    } while (marker < length);
  }
}
