package telsavo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Displays a loading progress bar.
 */
public class LoadingCanvas extends Canvas {

  private int barX= 20;
  private int barY = 160;
  private int barBottom = 220;
  private int barHeight = 7;
  /**
   * barBottom is the bar's right edge: 220 - 20 gives a width of 200.
   */
  private int barWidth = barBottom - barX;
  /**
   * With 200 px and 5 units each step adds 40 px. Steps run from 0 to 5, so the bar fills exactly
   * at the last step.
   */
  private int barUnit = barWidth / 5;
  private PMIDlet midlet;

  public LoadingCanvas(PMIDlet midlet) {
    // Set before any paint so the 240x320 drawing covers the whole screen.
    setFullScreenMode(true);
    this.midlet = midlet;
  }

  /**
   * Redraws the loading screen.
   * @param g The Graphics to draw upon.
   */
  protected final void paint(Graphics g) {

      g.setColor(0);
      g.fillRect(0, 0, 240, 320);


    //draw progress bar
    g.setColor(0xaaaaaa);
    g.fillRect(barX, barY, barUnit * midlet.loadStep, barHeight);
    g.setColor(0xffffff);
    g.drawRect(barX, barY, barWidth, barHeight);

    //MUESTRA MENSAJE DE NOMBRE
    g.drawString("Bubble Bang", 120, 80, 17);
    g.setColor(0xcccccc);
    g.drawString("LOADING...", 120, 240, 17);

    //mask out bottom of canvas
    g.setClip(0, 320, 240, 320);
    g.setColor(0x000000);
    g.fillRect(0, 320, 240, 320);
    // The clip is left at the top 50 px after this paint returns.
    g.setClip(0, 0, 240, 50);

    //Load the next part of the game, and update the progress bar.
    midlet.advanceLoad();
  }
}
