package telsavo;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Drives loading one step per canvas paint through advanceLoad, then hands the display to
 * gameScreen at step 5.
 */
public class PMIDlet extends MIDlet {
	
//******************************************************************************
//* Constants (private global)
//******************************************************************************

  //The application's runtime.
  public Runtime runtime = Runtime.getRuntime();

  //The first list of names handed to the sound player.
  private static final String[] screenNames = { "main", "about", "fin_nivel" };

  //The names of all the sound files to load.
  private static final String[] soundNames = { "shoot3" };

  //Indicates whether each of the sounds should loop or not.
  private static final boolean[] soundLoop = { true, true, true, true, true,
                                               true, true, true };

  //Step the application is on during loading.
  public int loadStep = 0;

  public GameScreen gameScreen = null;
  public MenuScreen menuScreen = null;
  public GameState playScreen = null;

  /**
   * Contains the save data.
   */
  public SaveStore saveStore = null;

  Image image = null;
  
  //The TextResourse of in-game text.
  public static TextResource textData = new TextResource("/telsavo/dat/tx", false);

  //The sound player.
  public SoundPlayer soundPlayer = null;

  //The loading canvas.  Used to measure loading progress.
  private LoadingCanvas canvas = new LoadingCanvas(this);


//******************************************************************************
//* Random Number Generator Variables
//******************************************************************************

  public static Random random = new Random();


  //******************************************************************************
  //* Save File Variables
  //******************************************************************************

  public static final boolean debugMode = SoundPlayer.playing;

  /**
   * The default flags written to record 1.
   */
  private static final boolean[] recordFlags = {
    debugMode, false, false
  };

  /**
   * The default record lengths.
   */
  public static final byte[] recordSizes = {
    3, 1, 5, 3, 3, 3, 3, 3
  };

  /**
   * Store what kind of data is being used for each record.
   */
  public static final byte[] recordKinds = {
    0, 1, 2, 1, 1, 1, 1, 1
  };

  /**
   * The flags read back from record 1.
   */
  public static boolean[] savedFlags = {
    false, false, false
  };

  /**
   * The current high scores.
   */
  public static int[] scores = { 0, 0, 0, 0, 0 };

  /**
   * The three-glyph name kept alongside each score.
   */
  public static byte[][] scoreNames = {
    { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }
  };


  //******************************************************************************
  //* Implemented Methods
  //******************************************************************************

  /**
   * Calls the next step in the loading process, and then calls upon the canvas to repaint itself.
   */
  public final void advanceLoad() {
    // Each case runs once, because loadStep is incremented after the switch; steps past 5 do
    // nothing but bump the counter.
    switch (loadStep) {
      case 0:
        //Attempt to load the SaveStore.
        saveStore = new SaveStore(8);

        //Check if the SaveStore is new.
        if (SaveStore.isNew) {
          //Initialize the SaveStore.
          initRecords();
          // This repeats the flag write already made at the end of initRecords.
          SaveStore.writeBooleans((byte)1, recordFlags);

          //Read in the saved flags.
          savedFlags = SaveStore.readBooleans(1, savedFlags.length);
        }
        // On an existing store savedFlags keeps its in-memory defaults, since the read above runs
        // only when the store was new.
        break;

      case 1:
        //Load the sound player.
        soundPlayer = new SoundPlayer(screenNames, soundNames, soundLoop, "/telsavo/snd/");
        System.out.println("efectos iniciados");
        break;

      case 2:
        //carga juego
        gameScreen = new GameScreen(this);
        System.out.println("screen instanciado");
        break;

      case 3:
        //carga menu
        menuScreen = new MenuScreen(this, false);
        System.out.println("Menu instanciado");

        // loadSettings runs only after the menu screen exists, so it has to stay in the same step
        // as the constructor.
        menuScreen.loadSettings();
        System.out.println("Menu iniciado");
        break;

      case 4:
        //carga pantalla de juego
        playScreen = new GameState(this);
        System.out.println("Pantalla instanciado");
        break;

      case 5:
        //Give program control to the GameScreen.
        Display.getDisplay(this).setCurrent(gameScreen);
        // Set after the display switch, so the first frame GameScreen paints sees state 0.
        gameScreen.screenState = 0;
        // Dropping the canvas stops the repaint below, which ends the paint-driven loading loop.
        canvas = null;
        break;
    }

    //advance the loading process
    loadStep++;

    //update the canvas
    try {
      // The repaint makes LoadingCanvas.paint call advanceLoad again, so every step triggers the
      // next one.
      if (canvas != null)
        canvas.repaint(0, 0, 240, 320);
    }
    catch (RuntimeException rx) {
      // A failed repaint is only logged, which halts loading at the current step.
      rx.printStackTrace();
    }
  }

  /**
   * Creates the eight records in recordKinds order, so the store assigns record IDs 1 to 8. The
   * fixed IDs written below rely on that order.
   */
  private final void initRecords() {
    //create the record stores
    for (byte index = 0; index < PMIDlet.recordKinds.length; index++)
      SaveStore.addRecord(PMIDlet.recordKinds[index], PMIDlet.recordSizes[index]);

    // Record 1 gets the three boolean flags; recordSizes[0] is 3 to match.
    SaveStore.writeBooleans((byte)1, PMIDlet.recordFlags);

    byte[] temp = { 0 };
    // Record 2 has kind 1 and length 1, so exactly one byte fits.
    SaveStore.writeBytes((byte)2, temp); //codes used

    // This local hides the static scores field; only the store receives these defaults.
    int[] scores = { 250000, 100000, 50000, 25000, 15000 };
    // Record 3 has kind 2 and length 5, giving 15 bytes, 3 per score. Every value here fits in 24
    // bits.
    SaveStore.writeInts((byte)3, scores); //scores

    byte[] name = { 13, 10, 27 };
    // Five score slots map onto records 4 to 8, each given the same three bytes.
    for (int index = 0; index < scores.length; index++)
      SaveStore.writeBytes((byte)(4 + index), name); //names
  }

  /**
   * Shows the loading canvas if nothing is displayed yet.
   */
  public final void startApp() {

    //Only show the loading canvas when nothing else is current.
    if (Display.getDisplay(this).getCurrent() == null) {
      // Shown only on first start, so a resume after pause keeps whatever screen was current.
      Display.getDisplay(this).setCurrent(canvas);
    }
  }

  /**
   * Doesn't do anything.
   */
  public final void pauseApp() {
  }

  /**
   * Doesn't do anything.
   */
  public final void destroyApp(boolean cond) {
  }

  /**
   * Quits the MIDlet.
   */
  public final void quit() {
    //Exit the MIDlet.
    destroyApp(true);
    // Tells the platform the MIDlet is done; destroyApp above does no cleanup of its own.
    notifyDestroyed();
  }


//******************************************************************************
//* Constructor
//******************************************************************************

public PMIDlet() {
  }
}
