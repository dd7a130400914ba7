package telsavo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Slices a PNG sheet into per-frame images, with an optional horizontally mirrored copy of each.
 */
public class SpriteSheet {
  public int frameCount;
  public int width, height;
  public byte[] widths, heights;

  private int[] fromColors = null;
  private int[] toColors = null;

  private Image[] frames = null;
  private Image[] mirroredFrames = null;
  private boolean hasMirror;

  private final int screenWidth = 240;
  private final int screenHeight = 320;

  public boolean loaded = false;
  public boolean hasShadow = false;
  private String name;
  public int[] shadowColors;
  public int shadowX = 0;
  public int shadowHeight = 0;

  public static int totalMemory = 0;

  /**
   * The sheet is scanned left to right, perRow frames to a row. Each row is as tall as its tallest
   * frame.
   */
  public SpriteSheet(String name, int frames, int perRow, int width, int height, byte[] widths, byte[] heights, boolean mirror, int[] colors) {
    //Get the approximate amount of free memory before the SpriteSheet.
    System.gc();
    long approxMemory = Runtime.getRuntime().freeMemory();

    //Set up the variables.
    int recentX = 0;
    int recentY = 0;
    int recentCol = 0;
    int rowHeight = 0;
    int index = 0;
    this.name = name;
    hasMirror = mirror;
    this.width = width;
    this.height = height;
    this.widths = widths;
    this.heights = heights;
    this.frameCount = frames;

    //Load the Image once so that we can pull all frames at one time.
    Image tNameSheetImage = null;
    try {
      // A missing image leaves this null, and the getRGB call below then throws
      // NullPointerException.
      tNameSheetImage = Image.createImage("/telsavo/png/" + name + ".png");
    }
    catch (Exception ex1) {}

    // Per-frame sizes override the frames argument; when they are given, width and height only
    // serve as defaults.
    if (this.widths != null)
      this.frameCount = this.widths.length;
    else if (this.heights != null)
      this.frameCount = this.heights.length;
    this.frames = new Image[this.frameCount];

    if (hasMirror)
      mirroredFrames = new Image[this.frameCount];
    else
      mirroredFrames = null;

    //Set up a temporary variable to hold the RGB values.
    int[] tempRGB;
    // Recoloring needs both widths and heights. The palette comes from the last frame's size taken
    // at the bottom-left corner of the sheet.
    if (colors != null) {
      //Recolor the full sprite sheet image (ONLY IF NECESSARY).
      index = this.frameCount - 1;
      this.width = this.widths[index];
      this.height = this.heights[index];
      tempRGB = new int[this.width * this.height];
      int verticalY = tNameSheetImage.getHeight() - this.height;

      // tempRGB is read as the master palette: the first newColors.length pixels map to the new
      // colors by index.
      tNameSheetImage.getRGB(tempRGB, 0, this.width, 0, verticalY, this.width, this.height);
      // This replaces the sheet before slicing, so every frame gets the new colors.
      tNameSheetImage = recolor(tNameSheetImage, tempRGB, colors);
      //do NOT do anything else here: fall straight to the frame loading as needed
    }

    for (int tFrame = 0; tFrame < this.frameCount; tFrame++) {
      //Extract each frame into a separate Image array index.
      if (this.widths != null)
        this.width = this.widths[tFrame];
      if (this.heights != null)
        this.height = this.heights[tFrame];

      tempRGB = new int[this.width * this.height];
      tNameSheetImage.getRGB(tempRGB, 0, this.width, recentX, recentY, this.width, this.height);
      // The last argument keeps alpha, so transparent pixels stay transparent.
      this.frames[tFrame] = Image.createRGBImage(tempRGB, this.width, this.height, true);

      if (hasMirror) {
        int[] mirrored = mirror(tempRGB, this.width);
        mirroredFrames[tFrame] = Image.createRGBImage(mirrored, this.width, this.height, true);
      }


      //switch between SpriteSheet rows and columns
      recentX += this.width;
      rowHeight = Math.max(rowHeight, this.height);
      // After perRow frames the column goes back to the left edge and y moves down by the row
      // height.
      if (recentCol < perRow - 1)
        recentCol++;
      else {
        recentCol = 0;
        recentX = 0;
        recentY += rowHeight;
        rowHeight = 0;
      }

    }
    //Clean up the temporary image.
    tNameSheetImage = null;
    // loaded is left false even after all frames are built.
    loaded = false;
    System.gc();
    //Save the approximate amount of memory used.
    int amt = (int)(approxMemory - Runtime.getRuntime().freeMemory());
    totalMemory += amt;
  }

  /**
   * Recolors the given 32-bit image to the given colors.
   * @param image The image to alter.
   * @param master ALl the RGB pixels to recolor. Should be obtained ALL in ONE gulp from the source image file.
   * @param newColors The colors to change them to.
   * @return The newly-colored image.
   */
  private final Image recolor(Image image, int[] master, int[] newColors) {
    //Copy the image data into an array.
    int width = image.getWidth();
    int height = image.getHeight();
    int[] argb = new int[width * height];
    image.getRGB(argb, 0, width, 0, 0, width, height);

    //Loop through and alter the colors.  Skip transparent, black and white pixels.
    for (int index = 0; index < argb.length; index++) {
      int pixel = argb[index];

      //Check against all colors which are not to be changed.
      if (pixel != 0x00000000 && pixel != 0xff000000 && pixel != 0xffffffff) {
        try {
          for (int i = 0; i < newColors.length; i++) {
            // master must hold at least newColors.length pixels; a shorter palette throws, and the
            // exception is only logged.
            if (pixel == master[i]) {
              //Convert the internal colors to the colors that are supposed to be used.
              argb[index] = newColors[i];
              break;
            }
          }
        }
        catch (RuntimeException rx) { rx.printStackTrace(); }
      }
    }

    //Return the new image.
    return Image.createRGBImage(argb, width, height, true);
  }

  /**
   * Draws the given frame of the SpriteSheet.
   * @param g The graphic used to draw upon the Canvas.
   * @param frame The frame to draw.
   * @param x The x coor.
   * @param y The y coor.
   * @param mirror If the frame is to be mirrored in the x axis. (+1 = not mirrored, -1 = mirrored.)
   * @param pos The position of the image.
   */
  public final void draw(Graphics g, int frame, int x, int y, int mirror, byte pos) {
    drawFrame(g, frame, x, y, mirror, pos);
  }

  /**
   * Draws the given frame of the SpriteSheet.
   * @param g The graphic used to draw upon the Canvas.
   * @param frame The frame to draw.
   * @param x The x coor.
   * @param y The y coor.
   * @param mirror If the frame is to be mirrored in the x axis. (+1 = not mirrored, -1 = mirrored.)
   * @param pos The position of the image.
   */
  private final void drawFrame(Graphics g, int frame, int x, int y, int mirror, int pos) {
    //Make sure that it is a valid frame.
    if (frame >= 0) {
      //Make sure it is within the bounds of the Image array.
      if (frame > this.frameCount - 1)
        frame = this.frameCount - 1;
      // pos packs the alignment: the high nibble is horizontal and the low nibble vertical. 0
      // means left or top, 1 center, 2 right or bottom. For example, 0x22 means bottom-right.
      byte horizontalArg = (byte)((pos >> 4) & 15);
      byte verticalArg = (byte)(pos & 15);
      int realHorizontal = Graphics.LEFT; //default
      int realVertical = Graphics.TOP; //default

      //Use new width
      if (widths != null)
        width = widths[frame];
      // Writes the frame size back into the shared width and height fields as a side effect.
      if (heights != null)
        height = heights[frame];

      //Determine horizontal position of drawing
      switch (horizontalArg) {
        case 1: //center
          realHorizontal = Graphics.HCENTER;
          break;
        case 2: //right
          realHorizontal = Graphics.RIGHT;
          break;
      }

      //Determine vertical position of drawing
      switch (verticalArg) {
        case 1: //center
          realVertical = Graphics.VCENTER;
          break;
        case 2: //bottom
          realVertical = Graphics.BOTTOM;
          break;
      }

      // No shadow is drawn for centered anchors. It needs widths, heights and shadowColors
      // covering this frame.
      if (hasShadow && !(horizontalArg == 1 || verticalArg == 1)) {
        //Set the color for the shadow.
        int adjX = x;
        g.setColor(shadowColors[frame]);

        // For a right anchor the shadow fills from screen x 0 up to the sprite's left edge less
        // shadowX.
        if (horizontalArg == 2) {
          //Draw shadow to the left of its associated character
          adjX -= widths[frame] + shadowX;
          g.fillRect(0, y - heights[frame], adjX, heights[frame] + shadowHeight);
        }
        else
          //Draw shadow to the right of its associated character
          g.fillRect(adjX + (widths[frame] - shadowX), y - heights[frame], screenWidth, heights[frame] + shadowHeight);
      }

      try {
        // mirror -1 falls back to the unmirrored frame when the sheet was built without mirrors.
        if (mirror == -1 && hasMirror)
          g.drawImage(mirroredFrames[frame], x, y, realVertical | realHorizontal);
        else
          g.drawImage(frames[frame], x, y, realVertical | realHorizontal);
      }
      catch (Exception ex) { }
    }
  }

  /**
   * Mirrors the given image along the Y axis.
   * @param src The source color grid.
   * @param width The width in pixels of the grid.
   * @return An array with each row of ARGB ints in reversed order.
   */
  private final int[] mirror(int[] src, int width) {
    // src must be a whole number of rows; any remainder pixels stay 0 in dest.
    int height = src.length / width;
    int[] dest = new int[src.length];

    for (int row = 0; row < height; row++) {
      int rev = width - 1;
      for (int col = 0; col < width; col++) {
        dest[row * width + col] = src[row * width + rev];
        rev--;
      }
    }
    return dest;
  }
}
