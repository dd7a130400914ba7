/*
 * Runs the in-game screens as a state machine keyed on the static byte state. Key handlers call
 * confirm, commitResult, selectNext and moveSelectionUp, which move between the selectable menu,
 * confirmation prompts, level intro, play, level clear, ending pages, score entry and staged
 * loading. paint switches on the same state: it runs one loading stage per call in state 13,
 * advances the Stage in state 5, and draws the world with a drawState overlay for the other
 * states. Level, score, lives and countdown are statics shared with GameScreen, Stage and the
 * MIDlet. Settings, level progress and the top-five scores are persisted through SaveStore.
 */
package telsavo;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState {
   private final PMIDlet midlet;
   private Stage world;
   private Image background;
   public static int tick = 0;
   /**
    * Number of entries in the list held by labels and enabled; selected stays in 0..slotCount-1
    * because selectNext and moveSelectionUp wrap at both ends.
    */
   private final int slotCount;
   private byte[][] labels;
   private final boolean[] enabled;
   private int selected;
   public static final byte[] hintText = PMIDlet.textData.getLine((byte)17);
   public static final byte[] settings = PMIDlet.textData.getLine((byte)16);
   /**
    * Current screen state. paint, drawState, confirm, commitResult and selectNext all switch on
    * it, and a state a switch doesn't list does nothing there.
    */
   public static byte state;
   public static int level;
   /**
    * commitResult only advances level while it is below levelCount - 1, so level stays in 0..23
    * and fits the single byte saved as progress.
    */
   public static int levelCount = 24;
   /**
    * Index of the next loading stage; startGame, confirm and commitResult reset it to 0 together
    * with setting state 13.
    */
   public static int loadStep;
   public static boolean needsReload;
   /**
    * Slot the last score took in the high score table, or -1 when it ranked nowhere; selectNext
    * then opens the menu in its state 10.
    */
   public static int rankIndex = -1;
   /**
    * Score as currently drawn by the HUD; drawState moves it toward score on each frame.
    */
   public int displayedValue;
   /**
    * Frames counted in state 5 since loading finished; every 25th one decrements countdown.
    */
   public int frames;
   public static int score;
   /**
    * Set to 100 when loading finishes, so at one tick per 25 frames it reaches 0 after 2500 frames
    * of play.
    */
   public static int countdown;
   private int backgroundHeight;
   public static boolean inMenu = false;
   public static int lives;
   private Image lifeIcon;

   public GameState(PMIDlet midlet) {
      this.slotCount = 5;
      this.labels = new byte[this.slotCount][];
      this.enabled = new boolean[this.slotCount];
      this.selected = 0;
      this.midlet = midlet;
      this.labels[0] = PMIDlet.textData.getLine((byte)0);
      // Labels 1 and 2 pick their text from the saved flags, so they show the current setting;
      // drawState rebuilds them while state 0 is shown.
      this.labels[1] = PMIDlet.textData.getLine((byte)(PMIDlet.savedFlags[0]?4:5));
      this.labels[2] = PMIDlet.textData.getLine((byte)(PMIDlet.savedFlags[1]?6:7));
      this.labels[3] = PMIDlet.textData.getLine((byte)37);
      this.labels[4] = PMIDlet.textData.getLine((byte)9);

      byte index;
      for(index = 0; index < this.slotCount; ++index) {
         this.enabled[index] = true;
      }

      // Entry 1, which toggles savedFlags[0], is selectable only in debug mode, and entry 2 never
      // is. Entries 0, 3 and 4 stay enabled, which keeps the skip loops in selectNext and
      // moveSelectionUp from spinning forever.
      this.enabled[1] = PMIDlet.debugMode;
      this.enabled[2] = false;

      try {
         this.lifeIcon = Image.createImage("/telsavo/png/ic.png");
         this.background = Image.createImage("/telsavo/png/bd.png");
         this.backgroundHeight = this.background.getHeight();
      } catch (IOException e) {
         this.background = null;
         this.lifeIcon = null;
      }

   }

   /**
    * Keys 2/4/5/6/8 map to up/left/action/right/down. Leaving state 6 sideways sets airborne[0];
    * up and down become climbing only where checkLadder allows it.
    */
   public void handleGameKey(int keyCode) {
      if(this.world != null) {
         switch(keyCode) {
         case 50:
            if(this.world.checkLadder((byte)3)) {
               Stage.playerState = 3;
            } else {
               Stage.playerState = 0;
            }
            break;
         case 52:
            if(Stage.playerState == 6) {
               this.world.airborne[0] = true;
            }

            Stage.playerState = 2;
            break;
         case 53:
            // The action key has no effect while playerState is 6.
            if(Stage.playerState != 6) {
               Stage.playerState = 5;
            }
            break;
         case 54:
            if(Stage.playerState == 6) {
               this.world.airborne[0] = true;
            }

            Stage.playerState = 1;
            break;
         case 56:
            if(this.world.checkLadder((byte)4)) {
               Stage.playerState = 4;
            } else {
               Stage.playerState = 0;
            }
         }
      }

   }

   /**
    * In state 0 the selected entry does one of three things: it resumes play, toggles and saves
    * savedFlags[0] with the sound following it, or opens prompt 8 or 7. State 6 starts play,
    * prompts 7 and 8 accept through selectNext, and state 12 starts loading.
    */
   private final void confirm() {
      switch(state) {
      case 0:
         switch(this.selected) {
         case 0:
            state = 5;
            inMenu = false;
            this.midlet.gameScreen.timer.timing = true;
            this.midlet.gameScreen.timer.paused = false;
            break;
         case 1:
            PMIDlet.savedFlags[0] = !PMIDlet.savedFlags[0];
            SaveStore.writeBooleans((byte)1, PMIDlet.savedFlags);
            if(!PMIDlet.savedFlags[0]) {
               SoundPlayer.stopIfLoaded();
            } else {
               this.midlet.soundPlayer.play((byte)0);
            }
            break;
         case 3:
            state = 8;
            break;
         case 4:
            state = 7;
         }
         break;
      case 6:
         state = 5;
         GameScreen.clearSlots(null);
         this.midlet.gameScreen.timer.timing = true;
         // The time limit grows by 12 per level: level 0 gives 55 + 12 = 67, and level 23 gives 55
         // + 288 = 343.
         this.midlet.gameScreen.timer.setTimer(0, 55 + (level + 1) * 12);
         break;
      case 7:
      case 8:
         this.selectNext();
         break;
      case 12:
         loadStep = 0;
         state = 13;
      }

   }

   /**
    * In state 3 it moves to the next level, or to the ending pages after the last one. In states 7
    * and 8 it returns to state 0. In state 9 it inserts score into the saved top-five table and
    * leaves through state 8.
    */
   private final void commitResult() {
      switch(state) {
      case 3:
         GameScreen.clearSlots(null);
         PMIDlet.savedFlags[2] = true;
         SaveStore.writeBooleans((byte)1, PMIDlet.savedFlags);
         if(level < levelCount - 1) {
            ++level;
            // Progress is one byte in record 2, rewritten only when the new level is higher than
            // the stored one.
            byte[] reached = new byte[]{(byte)level};
            byte[] stored = SaveStore.readBytes(2, 1);
            if(reached[0] > stored[0]) {
               SaveStore.writeBytes((byte)2, reached);
            }

            loadStep = 0;
            needsReload = true;
            state = 13;
         } else {
            // After the last level, level stays put and state 10 pages through the ending text,
            // starting from page 0.
            GameScreen.pageIndex = 0;
            state = 10;
         }

         this.midlet.soundPlayer.play((byte)0);
         break;
      case 7:
      case 8:
         state = 0;
         break;
      case 9:
         rankIndex = -1;
         PMIDlet.scores = SaveStore.readInts(3, 5);

         int i;
         // Finds the first stored score strictly below the new one, so an equal score does not
         // displace it. Example: table 500,400,300,200,100 with score 350 gives rankIndex 2; after
         // the shift the table is 500,400,350,300,200 and 100 is dropped.
         for(i = 0; i < PMIDlet.scores.length; ++i) {
            if(score > PMIDlet.scores[i]) {
               rankIndex = i;
               break;
            }
         }

         if(rankIndex != -1) {
            // shift lower scores down to make room for the new entry
            for(i = PMIDlet.scores.length - 1; i > rankIndex; --i) {
               PMIDlet.scores[i] = PMIDlet.scores[i - 1];
            }

            PMIDlet.scores[rankIndex] = score;
            SaveStore.writeInts((byte)3, PMIDlet.scores);
         }

         // Setting state 8 first makes selectNext take its return-to-menu branch.
         state = 8;
         this.selectNext();
      }

   }

   /**
    * In state 0 it moves to the next enabled entry, wrapping from 4 to 0. In state 7 it quits, and
    * in state 8 it drops the Stage and rebuilds the menu screen. In state 10 it turns the page, or
    * goes to score entry from the last page.
    */
   private final void selectNext() {
      switch(state) {
      case 0:
         do {
            ++this.selected;
            if(this.selected == this.slotCount) {
               this.selected = 0;
            }
         } while(!this.enabled[this.selected]);

         return;
      case 7:
         this.midlet.quit();
         return;
      case 8:
         try {
            this.world = null;
         } catch (RuntimeException e) {
            e.printStackTrace();
         }

         System.gc();
         GameScreen.clearSlots(null);
         // A new MenuScreen replaces the old one; with a ranked score it opens in its state 10
         // instead of 2.
         this.midlet.menuScreen = new MenuScreen(this.midlet, true);
         this.midlet.gameScreen.screenState = 0;
         this.midlet.menuScreen.state = 2;
         this.midlet.menuScreen.loadSettings();
         if(rankIndex != -1) {
            GameScreen.loadImage((byte)2);
            GameScreen.justEntered = true;
            this.midlet.menuScreen.state = 10;
            this.midlet.gameScreen.timer.paused = false;
         }

         this.midlet.gameScreen.repaint();
         this.midlet.soundPlayer.playTrack((byte)0, 0);
         return;
      case 10:
         // lastPage is set by the state 10 paint, so this check reflects the page last drawn.
         if(!GameScreen.lastPage) {
            ++GameScreen.pageIndex;
            return;
         }

         // Passing through state 9 makes commitResult record the score, which then comes back here
         // through state 8.
         state = 9;
         this.commitResult();
      default:
      }
   }

   private final void idle() {
   }

   /**
    * Mirrors the state 0 branch of selectNext, stepping backwards past disabled entries and
    * wrapping from 0 to slotCount - 1.
    */
   private final void moveSelectionUp() {
      switch(state) {
      case 0:
         do {
            --this.selected;
            if(this.selected < 0) {
               this.selected = this.slotCount - 1;
            }
         } while(!this.enabled[this.selected]);
      default:
      }
   }

   private final void pulse() {
   }

   /**
    * Clears the held key and stops movement: a climbing player (playerState 3 or 4) becomes 6, and
    * any other state except 6 becomes 0.
    */
   public void onKeyReleased(int keyCode) {
      GameTimer.heldKey = 0;
      if(Stage.playerState != 3 && Stage.playerState != 4) {
         if(Stage.playerState != 6) {
            Stage.playerState = 0;
         }
      } else {
         Stage.playerState = 6;
      }

   }

   /**
    * During play (state 5), either soft key opens the paused menu, and any key except 48 unpauses
    * and becomes the held key. Outside play, the soft keys and keypad 2/4/5/6/8 drive the menu
    * actions, followed by a repaint.
    */
   public void onKeyPressed(int keyCode) {
      if(state == 5) {
         if(keyCode != -6 && keyCode != -7) {
            if(keyCode != 48) {
               this.midlet.gameScreen.timer.paused = false;
               inMenu = false;
               GameTimer.heldKey = keyCode;
            }
         } else {
            this.selected = 0;
            state = 0;
            inMenu = true;
            this.midlet.gameScreen.timer.paused = true;
            this.midlet.gameScreen.timer.timing = false;
            this.midlet.gameScreen.repaint();
         }
      } else {
         // The codes -6, -7 and 8 are not in the keypad switch below, so each press triggers at
         // most one menu action.
         if(keyCode == -6) {
            this.commitResult();
         } else if(keyCode == -7 || keyCode == 8) {
            this.confirm();
         }

         switch(keyCode) {
         case 50:
            this.pulse();
            break;
         case 52:
            this.moveSelectionUp();
            break;
         case 53:
            this.confirm();
            break;
         case 54:
            this.selectNext();
            break;
         case 56:
            this.idle();
         }

         this.midlet.gameScreen.repaint();
      }

   }

   // runs one loading step per call and draws the progress bar
   private final void loadAndDrawProgress(Graphics g) {
      int stepCount = 10;
      int failed = 0;
      // Each paint runs exactly one stage: 0 clears slots and loads images, 1 builds the Stage, 2
      // the LevelMap, 3 the scenario, 4 the sprites, 5 the actors, 6 the background, and 7 or more
      // finishes and switches to state 6.
      if(loadStep < 1) {
         GameScreen.clearSlots(null);
         this.midlet.gameScreen.timer.timing = false;
         System.out.println("empieza precarga");
         GameScreen.loadImage((byte)-1);
      } else if(loadStep < 2) {
         try {
            if(this.world == null) {
               this.world = new Stage(this.midlet);
            }
         } catch (RuntimeException e) {
            failed = 1;
            System.out.println("error instanciando actores");
            e.printStackTrace();
         }
      } else if(loadStep < 3) {
         try {
            if(this.world.map == null) {
               this.world.map = new LevelMap();
            }
         } catch (RuntimeException e) {
            failed = 1;
            System.out.println("error creaescenario");
            e.printStackTrace();
         }
      } else if(loadStep < 4) {
         try {
            this.world.map.loadScenario(level);
         } catch (RuntimeException e) {
            failed = 1;
            System.out.println("error creaescenario");
            e.printStackTrace();
         }

         System.gc();
      } else if(loadStep < 5) {
         try {
            this.world.map.initSprites(level);
         } catch (RuntimeException e) {
            failed = 1;
            System.out.println("error inciaescenario");
            e.printStackTrace();
         }
      } else if(loadStep < 6) {
         try {
            this.world.loadLevel(level);
         } catch (RuntimeException e) {
            failed = 1;
            System.out.println("error iniciactores");
            e.printStackTrace();
         }
      } else if(loadStep < 7) {
         try {
            this.world.map.loadBackground(level);
         } catch (RuntimeException e) {
            failed = 1;
            System.out.println("error creando fondo");
            e.printStackTrace();
         }
      } else {
         // Final stage: state 6 shows the level intro, the drawn score starts equal to score, and
         // the countdown restarts at 100.
         System.out.println("se acabo precarga");
         this.midlet.gameScreen.timer.paused = false;
         GameScreen.justEntered = true;
         GameScreen.loadImage((byte)2);
         needsReload = false;
         state = 6;
         this.displayedValue = score;
         countdown = 100;
         this.frames = 0;
      }

      // A failed stage leaves loadStep unchanged, so the same stage runs again on the next paint.
      // After the final stage loadStep still advances from 7 to 8, and the bar is drawn one last
      // time.
      if(loadStep < stepCount && failed == 0) {
         ++loadStep;
         System.gc();
         GameScreen.drawBackground(g);
         g.setColor(12655884);
         if(failed != 0) {
            g.setColor(16711680);
         }

         g.fillRect(20, 134, 200, 53);
         g.setColor(0);
         g.drawRect(20, 134, 200, 53);
         int barHeight = 8;
         int stepWidth = 595;
         // bar width in 1/32 pixel units
         int filled = stepWidth * loadStep;
         // Centres the text height plus the bar plus 14 pixels of spacing in the 53-pixel panel;
         // subtraction binds tighter than the shift. With a 10-pixel font, (53 - 24) >> 1 = 14, so
         // barY = 134 + 14 + 6 + 10 = 164 and the text sits at 158.
         int barY = 134 + (53 - (GameScreen.smallFont.height + barHeight + 6) >> 1) + 6 + GameScreen.smallFont.height;
         GameScreen.drawText(g, PMIDlet.textData.lines[39], 120, barY - 6, (byte)18, GameScreen.smallFont);
         g.setColor(10066329);
         g.fillRect(27, barY, 186, barHeight);
         g.setColor(16777215);
         // filled >> 5 is 595 * loadStep / 32 pixels: 18 after the first stage and 148 after the
         // last (loadStep 8), out of the 186-pixel track.
         g.fillRect(27, barY, filled >> 5, barHeight);
         this.midlet.gameScreen.timer.paused = false;
         inMenu = false;
      }

      // The progress block clears paused, so this repaint fires only when no progress was drawn
      // while the timer was paused, as after a failed stage.
      if(this.midlet.gameScreen.timer.paused) {
         this.midlet.gameScreen.repaint();
      }

   }

   /**
    * States 0, 3, 5, 7, 8, 9 and 12 draw the world with drawState on top, and state 5 also
    * advances the Stage once per paint. States 6, 10 and 13 draw their own full screen and return.
    */
   public void paint(Graphics g) {
      switch(state) {
      case 0:
      case 3:
      case 7:
      case 8:
      case 9:
      case 12:
         break;
      case 5:
         this.world.update();
         if(countdown > 0) {
            ++this.frames;
            if(this.frames % 25 == 0) {
               --countdown;
               if(countdown == 0) {
                  this.world.timers[0] = 9;
                  Stage.mode = 1;
                  GameScreen.justEntered = true;
                  GameScreen.spawnSlot(120, -50, 120, 120, 25, PMIDlet.textData.getLine((byte)53), 0, (byte)17, 0);
               }
            }
         }
         break;
      case 6:
         byte[] separator = new byte[]{100};
         GameScreen.drawBackground(g);
         if(GameScreen.justEntered) {
            GameScreen.justEntered = false;
            GameScreen.clearSlots(null);
            GameScreen.spawnSlot(120, -50, 120, 31, -1, GameScreen.concatBytes(GameScreen.concatBytes(PMIDlet.textData.lines[78], separator, false), GameScreen.formatNumber(level + 1, 1), false), 14540253, (byte)16, 18);
         }

         GameScreen.drawHelp(g);
         return;
      case 10:
         GameScreen.drawBackground(g);
         // drawMessage reports whether this is the final page; selectNext reads that on the next
         // key.
         GameScreen.lastPage = GameScreen.drawMessage(g, PMIDlet.textData.getLine((byte)68));
         GameScreen.drawOptions(g, null, hintText);
         return;
      case 13:
         this.loadAndDrawProgress(g);
         return;
      default:
         return;
      }

      // Clears the 240x320 screen and draws the background image centred at the top. It then
      // shifts the origin 4 pixels right and below the image, so tiles and actors draw in
      // play-area coordinates.
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.drawImage(this.background, 120, 0, 17);
      g.translate(4, this.backgroundHeight);

      // A RuntimeException while drawing is printed and swallowed, so the translate below still
      // restores the origin.
      try {
         this.world.map.paintTiles(g);
         this.world.draw(g);
      } catch (RuntimeException e) {
         e.printStackTrace();
      }

      g.translate(-4, -this.backgroundHeight);
      g.setColor(0);
      // Covers the area below the 200-pixel-high play area and draws the background again there
      // before the overlay.
      g.fillRect(0, 200 + this.backgroundHeight, 240, 120);
      g.drawImage(this.background, 120, 200 + this.backgroundHeight, 17);
      this.drawState(g);
   }

   /**
    * Resets score to 0, lives to 3 and rankIndex to -1, then loads the current level through state
    * 13; level itself is not reset here. The menu screen is released.
    */
   public void startGame() {
      inMenu = true;
      GameScreen.justEntered = true;
      rankIndex = -1;
      this.midlet.gameScreen.timer.timing = true;
      score = 0;
      this.displayedValue = 0;
      lives = 3;
      loadStep = 0;
      state = 13;
      needsReload = true;
      this.midlet.menuScreen = null;
   }

   /**
    * The overlay is drawn after the world for the states that keep the world visible; setClip
    * resets any clip the world drawing left behind.
    */
   private final void drawState(Graphics g) {
      byte[] leftLabel = PMIDlet.textData.lines[14];
      byte[] rightLabel = PMIDlet.textData.lines[15];
      g.setClip(0, 0, 240, 320);
      switch(state) {
      case 0:
         this.labels[1] = PMIDlet.textData.getLine((byte)(PMIDlet.savedFlags[0]?4:5));
         this.labels[2] = PMIDlet.textData.getLine((byte)(PMIDlet.savedFlags[1]?6:7));
         byte[] empty = new byte[0];
         GameScreen.drawText(g, GameScreen.concatBytes(this.labels[this.selected], empty, true), 120, 213, (byte)17, GameScreen.smallFont);
         GameScreen.drawText(g, PMIDlet.textData.getLine((byte)11), 120, 160, (byte)17, GameScreen.largeFont);
         GameScreen.drawOptions(g, null, leftLabel);
         break;
      case 3:
         if(GameScreen.justEntered) {
            GameScreen.justEntered = false;
            GameScreen.clearSlots(null);
            GameScreen.spawnSlot(120, -50, 120, 120, -1, PMIDlet.textData.getLine((byte)42), 0, (byte)18, 0);
            GameScreen.spawnSlot(120, -50, 120, 126, -1, PMIDlet.textData.getLine((byte)44), 0, (byte)16, 0);
         }

         GameScreen.drawOptions(g, leftLabel, null);
         break;
      case 5:
         int hudY = 260;
         int iconX = 7;

         int i;
         for(i = 0; i < lives; ++i) {
            g.drawImage(this.lifeIcon, iconX, hudY, 6);
            iconX += this.lifeIcon.getWidth() + 1;
         }

         // move the shown score towards the real score
         i = score - this.displayedValue;
         // Makes two steps toward score each frame: first +1 when within 5 below, or +5 otherwise,
         // then another 5 toward score. Example: displayedValue 0 and score 20 give 5, then 10,
         // within one frame.
         if(i > 0) {
            if(i < 6) {
               ++this.displayedValue;
            } else {
               this.displayedValue += 5;
            }
         }

         if(this.displayedValue < score) {
            this.displayedValue += 5;
         } else if(this.displayedValue > score) {
            this.displayedValue -= 5;
         }

         GameScreen.drawText(g, GameScreen.formatNumber(this.displayedValue, 5), 226, hudY, (byte)33, GameScreen.smallFont);
         GameScreen.drawText(g, GameScreen.formatNumber(countdown, 3), 120, hudY, (byte)17, GameScreen.largeFont);
         break;
      case 7:
         GameScreen.drawText(g, PMIDlet.textData.lines[13], 120, 160, (byte)17, GameScreen.smallFont);
         GameScreen.drawOptions(g, rightLabel, leftLabel);
         break;
      case 8:
         GameScreen.drawText(g, PMIDlet.textData.lines[38], 120, 160, (byte)17, GameScreen.smallFont);
         GameScreen.drawOptions(g, rightLabel, leftLabel);
         break;
      case 9:
         GameScreen.drawOptions(g, leftLabel, null);
         break;
      case 12:
         GameScreen.drawHelp(g);
      }

   }
}
