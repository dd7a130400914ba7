package telsavo;

/**
 * Measures time, counting Minutes:Seconds, and repaints the GameScreen each frame.
 */
public class GameTimer extends Thread {
  /**
   * Static, so every timer shares it. At 40 ms a frame the target rate is 25 frames per second.
   */
  public static int frameSpeed = 40;

  /**
   * The enclosing GameScreen.
   */
  private GameScreen owner;

  /**
   * Whether or not the thread is running.
   */
  public volatile boolean running;

  /**
   * Whether or not the thread is paused, and by default, it is running.
   */
  public volatile boolean paused;

  /**
   * The correct number of milliseconds it should take to run a task.
   */
  public int maxDelay;

  /**
   * The actual number of milliseconds.
   */
  public int delay;

  /**
   * Whether or not the timer active.
   */
  public boolean timing;

  /**
   * The number of Minutes that have been counted so far.
   */
  public int minutes = 0;

  /**
   * The number of Seconds that have been counted so far.
   */
  public int seconds = 0;

  /**
   * Counts down together with seconds but is never wrapped at 60.
   */
  public int secondTicks = 0;

  /**
   * The number of milliseconds accumulated, so far.
   */
  public long accumulated = 0;

  /**
   * Time stamp used to measure the time spent outside of sleeping.
   */
  public long elapsed = 0;

  public long frameStart = 0;

  /**
   * When nonzero, this value is forwarded as a key to the owner on every frame.
   */
  public static int heldKey = 0;
  public static int resendKey = 0;
  public boolean stopped = false;
  public boolean ready = false;

  public static int frames = 0;
  public static int lastFrames = 0;

  /**
   * Constructs the Game Timer with the given GameScreen and maximum delay.
   */
  public GameTimer(GameScreen screen, int delay) {
    //Set up the variables.
    owner = screen;
    // maxDelay is the frame period in ms; the sleep below fills whatever the frame's work left
    // over.
    maxDelay = delay;
    this.delay = 0;

    timing = true;
    running = true;
    paused = false;
    frames = 0;
    lastFrames = 0;

    //Start the thread.
    start();
  }

  /**
   * Starts the timer running.
   */
  public void setTimer(int minutes, int seconds) {
    //Reset variables.
    frames = 0;
    lastFrames = 0;
    accumulated = 1000;
    timing = true;
    this.seconds = seconds;
    this.minutes = minutes;
    secondTicks = 0;
    elapsed = System.currentTimeMillis();
    frameStart = System.currentTimeMillis();
  }

  /**
   * The thread's separate, main loop.
   */
  public void run() {
    //Continue until the running flag is set to false.
    while (running) {
      //wait until the timer is no longer paused.
      while (paused) {
        Thread.yield(); //let another thread do some work
      }

      //repaint
      owner.repaint();
      // frames resets each counted second, so lastFrames holds the rate of the previous second.
      frames++;
      if (heldKey != 0)
        owner.forwardKey(heldKey); ////////////////CONTROL DE TECLA UNICA

      // elapsed and frameStart hold timestamps, so subtracting now turns them into negative
      // durations. For example, a stamp of 1000 at 1030 gives -30.
      elapsed -= System.currentTimeMillis();
      frameStart -= System.currentTimeMillis();

      //decide how long to attempt to sleep.
      if (timing == true) {
        //count the number of Seconds elapsed.
        accumulated += elapsed;
        // accumulated holds what is left of the current second, 1000 after setTimer; once a
        // frame's time takes it below zero a full second has passed.
        if (accumulated < 0) {
          accumulated += 1000;

          //Decrement Seconds.
          seconds--;
          secondTicks--;

          lastFrames = frames;
          // Resets frameSpeed to 40 whenever the measured rate strays more than 1 from 25 fps.
          if (Math.abs(frames - 25) > 1)
            frameSpeed = 40;
          frames = 0;

          if (seconds < 0) {
            //Decrement minutes and reset Seconds.
            seconds += 60;
            minutes--;
          }
        }

        //Check if the timer is finished.
        if (seconds < 1 && minutes < 1) {
          //Finished! Stop timing!
          seconds = 0;
          minutes = 0;
          accumulated = 0;
          timing = false;
        }
      }

      // frameStart is minus the work time, so with maxDelay 40 and 15 ms of work the sleep is 25
      // ms.
      delay = (int)(maxDelay + frameStart);
      if (delay < 0)
        delay = 1;
      else if (delay > maxDelay)
        delay = maxDelay;

      // Stamped just before sleeping, so the next second count includes the sleep.
      elapsed = System.currentTimeMillis();

      try {
        Thread.sleep(delay);
      }
      catch (InterruptedException ix) {
      }

      frameStart = System.currentTimeMillis();
    }
  }
}
