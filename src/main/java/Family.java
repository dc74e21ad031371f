/*
 * Runs the game screen of a MIDP game: tickState advances whichever numbered state is current and
 * paintState draws it, while enterState, triggered through nextState at the start of the next
 * tick, sets each state up. A level is loaded in state 1 (stat tables, the map through
 * TileMapView, then images a slice per tick), opened by a wipe in state 3 and played in state 2,
 * where updateWorld moves the hero and runs every unit's state machine. Entities are int rows in
 * one shared table whose fields are packed into bit ranges, and scripts from the level drive
 * dialog pages, unit routes, doors and the win and loss tallies kept in counters. Key presses are
 * only recorded by onPress and onRelease and are acted on by handleKeyAction during the next tick.
 * Progress and the arcade best score persist in the record stores "s" and "e".
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Family extends GameMIDlet implements Callbacks {
   /**
    * 0 until updateWait has armed its deadline, then 1 while the wait runs; updateWait sets it
    * back to 0 when the wait ends, so drawSplash paints only during step 1.
    */
   private int stateStep;
   /**
    * Time, in the units updateWait receives, at which the wait ends; set to the given time plus
    * 2000.
    */
   private int deadline = -1;
   /**
    * Set by every onPress whatever the state, and consumed by updateWait to cut the wait short.
    */
   private boolean skipRequested;
   private Image splashImage;
   /**
    * Requests one repaint of the splash; drawSplash clears it after painting and each updateWait
    * call sets it again.
    */
   private boolean splashPending;
   /**
    * Which menu handleMenuClosed opens: 1 shows menu 1, 2 shows menu 2, 0 none; reset to 0 there
    * and in startNewGame.
    */
   private int pendingAction = 0;
   private Command backCommand;
   private Command exitCommand;
   /**
    * Icon shown beside the back command that startNewGame adds.
    */
   private Image backIcon = Resources.loadImage(-2147483646);
   private boolean soundOn;
   public boolean vibrationOn;
   /**
    * Grows by three times each delta in animateBackdrop and is passed to drawParticles as its
    * animation clock.
    */
   private int backdropClock;
   /**
    * Wall-clock milliseconds of the last updateWorld call; enterState(2), restartFrame and a
    * resumed game reset it so time spent outside play is not counted as elapsed.
    */
   private long lastTickMillis;
   private TileMapView world;
   /**
    * Slots 0-12 hold single images loaded by index; from 13 on, each entry of
    * LevelData.imageGroups owns imageCount slots starting at imageStart.
    */
   public Image[] images;
   /**
    * Per image slot: the low 4 bits are its load state (the loader treats 3 or more as a request
    * and writes 1 once loaded) and bits 4-11 hold a horizontal anchor stored with 127 added. Slot
    * 0 doubles as the level-load stage: -1, then 0 while the data loads, then 1.
    */
   public int[] imageFlags;
   /**
    * Level counters read here: [0] and [1] are the success and failure tallies needed, [2] the
    * opening script, [5] and [6] the running tallies, [7] the saved progress, and [8] and [9] the
    * briefing title and text ids.
    */
   public int[] counters;
   /**
    * Copied from a type 0 script: pairs in which the entry before each text id is the speaker
    * code; loadProgress points at the text id of the page on screen.
    */
   public int[] stepIds;
   /**
    * Up to 20 script ids run in order by runScriptQueue; a 0 entry ends the queue.
    */
   private int[] scriptQueue;
   /**
    * Position in scriptQueue, or -1 when no queue is active; a dialog script pauses the queue and
    * handleKeyAction resumes it after the last page.
    */
   private int scriptIndex;
   /**
    * 43 rows indexed by entity type: rows 0-8 are unit types with 8 columns and rows 9-42 object
    * types with 5; each column's use is noted where it is read.
    */
   public int[][] unitStats;
   /**
    * Three weapon tiers, indexed by the high half of entities[1][4]: column 0 is attack range, 1
    * the reload countdown, 2 damage, 3 the combo limit, and 4 and 5 the knockback speed and
    * duration factor.
    */
   public int[][] tierStats;
   /**
    * Script rows indexed by script id; element 0 selects the action in runScript and the rest are
    * its arguments.
    */
   public int[][] scripts;
   /**
    * Route rectangles indexed by route number: x, y, width and height in fixed-point map units,
    * then the route that follows, 0 for none.
    */
   public int[][] spawnTable;
   /**
    * Entity slots of units, indexed by the spawner index they were created with; 0 marks an unused
    * entry and the hero is never listed.
    */
   public int[] unitSlots;
   /**
    * Slots of targetable objects; only the first slotCount entries are in use.
    */
   private int[] targetableSlots;
   /**
    * Slots of type 38 and 39 spawners, at the same index as the unit they maintain in unitSlots.
    */
   private int[] spawnerSlots;
   public int[] objectiveUnits;
   public int slotCount;
   /**
    * All live entities by slot: 1 is the hero, 2-299 map units and objects, 300-309 short-lived
    * effects. [0] holds the type in bits 0-7, health (life for effects) from bit 8 and the state
    * in bits 16-23; [1] and [2] are positions with 13 fraction bits per tile; [3] holds the facing
    * in its low 4 bits; [5] the cell in its low half, a route in bits 16-27 and a visibility flag
    * in bit 28.
    */
   public int[][] entities;
   /**
    * Current state; each value is handled in both tickState and paintState.
    */
   private int gameState;
   /**
    * State to enter at the start of the next tickState, or 0 for none; writers set this rather
    * than calling enterState, so a change takes effect between ticks.
    */
   private int nextState;
   /**
    * Reused per state: next image slot to load in state 1, index of the current dialog page in
    * state 5, and the fade clock in state 15, which stays 0 until fire is pressed.
    */
   private int loadProgress;
   /**
    * Time in the current dialog or end screen; state 5 grows its box over the first 600 ms.
    */
   private int introTimer;
   private int messageId;
   /**
    * Time gathered since the last world step; most states act only once it passes 50 ms and then
    * reset it.
    */
   private int stateTimer;
   /**
    * Set on each world step; paintState draws the world only while it is set.
    */
   private boolean redrawNeeded;
   /**
    * Requests a repaint of the HUD panel, which is otherwise left untouched between frames.
    */
   private boolean fullRedraw;
   /**
    * Set when a new game or a won level is entered, so the next load first drops the images
    * already loaded from slot 2 on.
    */
   private boolean loadOnEnter;
   /**
    * Arcade points for the next kill: starts at 100 and grows by 10 after each one.
    */
   private int bonusStep;
   private int score;
   private long totalMillis;
   private int bestScore;
   /**
    * Forces the state 5 page to be repainted; state 5 keeps it set while its box is still growing.
    */
   private boolean pageDirty;
   private int animFrame;
   /**
    * Time since state 3 was entered, driving the wipe.
    */
   private int timeInState;
   /**
    * Slot of the entity the hero's shots go at, or 0; targetDist is its distance, and both are
    * reset when no candidate is found in a step.
    */
   public int targetEntity;
   public int targetDist;
   /**
    * Milliseconds until combo resets; every shot sets it to the reload time plus 500.
    */
   public int cooldown;
   /**
    * Reload time summed over shots fired without a pause; past the tier's combo limit, shots at
    * units may miss.
    */
   public int combo;
   /**
    * Set by tryAttack: 1 once a target is in view, 2 for an ambush that damageEntity turns into a
    * 500-point hit.
    */
   public int threatLevel;
   /**
    * Real milliseconds since the last environmental and meter check; reset at the end of the step
    * in which it passes 500.
    */
   private int tickAccum;
   /**
    * Real milliseconds since the last visibility refresh, with the same 500 ms cycle.
    */
   private int sightAccum;
   /**
    * Time since state 9 or 13 was entered: the world stops at 1000 ms, the title shows after it,
    * and the subtitle and the fire key wait for 2000.
    */
   private int endTimer;
   /**
    * Tile and slot of the type 28 object that started the meter; when the meter empties outside
    * the arcade, that entity is removed and its tile alerted.
    */
   private int targetX;
   private int targetY;
   private int targetSlot;
   /**
    * 0 closes the screen with a wipe before a reload or the ending; 1 opens it onto play.
    */
   private int wipeKind;
   /**
    * Slot of the type 7 unit, or 0; tryAttack hands it targets.
    */
   private int allySlot;
   /**
    * Units in attack states 0x50000 or 0x80000 that can see the hero, counted at each visibility
    * refresh; it sets the odds that their shots hit.
    */
   private int nearbyCount;
   /**
    * 1 paints the hearts white after healing, any other value red after damage, while flashTimer
    * counts down from 300 ms.
    */
   private int flashColor;
   private int flashTimer;
   /**
    * Action of the most recently pressed key still held; 12 means none.
    */
   private int lastKey;
   private int releasedKey;
   /**
    * Number of keys held; keyHistory lists their actions in press order, up to 128 entries.
    */
   private int keyCount;
   /**
    * Visibility range, derived from the screen size when a level loads; units and objects farther
    * away are not flagged visible.
    */
   private int sightRange;
   /**
    * Wrapped lines of the end or final screen: titleLines in the large font, subtitleLines in the
    * small one.
    */
   private String[] titleLines;
   private String[] subtitleLines;
   /**
    * Set by a type 3 script with argument 2 and spent when the hero steps onto a type 28 object,
    * which starts the meter.
    */
   private boolean hasItem;
   /**
    * Countdown in milliseconds shown by drawMeter and drained in updateWorld; 0 hides the bar.
    */
   public int meterValue;
   /**
    * Set when a type 2 unit sees the hero or is hurt; while it is clear and the hero's weapon is
    * 10, type 2 units ignore the hero.
    */
   public boolean alarmed;
   public short[] imageStart;
   public short[] imageCount;
   /**
    * A press waits for handleKeyAction on the next step.
    */
   private boolean keyPending;
   /**
    * False from a press until handleKeyAction has processed it, so a second press in the same step
    * is dropped.
    */
   private boolean acceptKeys;
   /**
    * A release waits for flushKeys, which runs after the key action in the same step.
    */
   private boolean releasePending;
   private byte[] keyHistory;
   public boolean arcadeMode;
   /**
    * Corner image drawn over the frame corners of the loading screen; loaded once by loadHud.
    */
   private Image cornerOrnament;
   /**
    * Wrapped briefing lines cached by drawText; the level load sets briefingTitleLines to null to
    * force a rewrap.
    */
   private String[] briefingTitleLines;
   private String[] briefingLines;
   /**
    * Filled and empty dots of the loading bar.
    */
   private Image dotOn;
   private Image dotOff;
   /**
    * Tile offsets per facing, an x and a y byte per direction in moveEntity's order; the hero's
    * shots aim with them.
    */
   private static byte[][] neighborOffsets;
   /**
    * Palette bytes and image stream held only while loadImageRange reads a group; cleared
    * afterwards and at the start of a level load.
    */
   private byte[] paletteChunk;
   private DataInputStream dataStream;

   protected final void initResources() {
      // Slots 0-12 are reserved for single images, so group slots start at 13.
      int total = 13;
      this.imageStart = new short[LevelData.imageGroups.length];
      this.imageCount = new short[LevelData.imageGroups.length];

      for (int group = 0; group < LevelData.imageGroups.length; ++group) {
         int[] entry = LevelData.imageGroups[group];
         this.imageStart[group] = (short) total;
         int count = 0;
         // A group with no stream (entry[1] == -1) gets no slots.
         if (entry[1] != -1) {
            count = entry[0] & 0xffff;
            int mirrorMode;
            // Mode 65536 stores a mirrored copy of every frame, doubling the slots. Mode 131072
            // mirrors three fifths: 40 source frames take 40 + 24 = 64 slots, and loadImageRange
            // fills slots 40-63 from frames 8-31.
            if ((mirrorMode = entry[0] & ~0xffff) == 65536) {
               count <<= 1;
            } else if (mirrorMode == 131072) {
               count += count / 5 * 3;
            }
         }

         this.imageCount[group] = (short) count;
         total += count;
      }

      this.images = new Image[total];
      this.keyHistory = new byte[128];
      this.imageFlags = new int[total];
      // Rows 0-8 and 9-42 are filled by loadTables when a level loads.
      this.unitStats = new int[43][];
      this.tierStats = new int[3][6];
      this.spawnTable = new int[40][];
      this.objectiveUnits = new int[10];
      this.counters = new int[10];
      this.scriptQueue = new int[20];
      this.world = new TileMapView(this);
      // Sound and vibration start on; syncSound later sets them from the settings flags.
      this.soundOn = true;
      this.vibrationOn = true;
      Settings.setMenuFlag(6, 1);
      this.loadHud();
   }

   private void loadHud() {
      // Each image is loaded only while its field is null, so repeated calls from drawBackdrop and
      // showSplash cost nothing once loaded.
      if (this.cornerOrnament == null) {
         this.cornerOrnament = Resources.loadImage(-2147483639);
      }

      if (this.dotOn == null) {
         this.dotOn = Resources.loadImage(-2147483638);
         this.dotOff = Resources.loadImage(-2147483637);
      }

      this.loadSpriteBank();
   }

   private void loadSpriteBank() {
      // The mask clears the top bit of each id, so the three ids fill slots 6 to 8; slot 6 being
      // set means the bank is already loaded.
      if (this.images[6] == null) {
         for (int id = -2147483642; id <= -2147483640; ++id) {
            this.images[id & Integer.MAX_VALUE] = Resources.loadImage(id);
         }
      }
   }

   protected final void restartFrame() {
      // Every cached part of the screen is marked stale and the step clock restarts, so the next
      // updateWorld does not count the time spent away.
      this.redrawNeeded = true;
      this.pageDirty = true;
      this.fullRedraw = true;
      this.lastTickMillis = System.currentTimeMillis();
      // A hero left moving or firing when the frame stopped is put back to standing.
      this.resetHeroFlags();
   }

   protected final void pauseGame() {
      // Sound stops and held keys are forgotten; states 12 and 16 already show the menu dialog, so
      // only other states queue menu 2 for handleMenuClosed.
      this.abortLevel();
      if (this.gameState != 12 && this.gameState != 16) {
         this.pendingAction = 2;
      }
   }

   protected final void loadSave() {
      // Progress is one signed byte in store "s"; any read failure falls back to progress 0.
      DataInputStream stream = Settings.openRecord("s");
      // Menu flag 8 and flag 7 default to the no-save values and are switched only when the stored
      // progress is above 0.
      Settings.setMenuFlag(8, 1);
      Settings.setFlag(7, 0);

      try {
         this.counters[7] = stream.readByte();
         // Cleared to -1 here; drawText later reads counters[8] as the briefing title id.
         this.counters[8] = -1;
         if (this.counters[7] > 0) {
            Settings.setFlag(7, 1);
            Settings.setMenuFlag(8, 0);
         }
      } catch (Exception e) {
         this.counters[7] = 0;
      }

      // The arcade best score is a separate int in store "e"; a failed read counts as 0.
      DataInputStream bestStream = Settings.openRecord("e");

      try {
         this.bestScore = bestStream.readInt();
      } catch (Exception e) {
         this.bestScore = 0;
      }

      Settings.closeRecord();
   }

   private void deleteSave() {
      // A store that does not exist makes deleteRecordStore throw; that case is ignored.
      try {
         RecordStore.deleteRecordStore("s");
      } catch (Exception e) {
      }
   }

   protected final void writeSave() {
      // The flags are kept in step with the progress before it is written, so the menu reflects
      // whether a save exists; writeByte keeps only the low 8 bits of counters[7].
      DataOutputStream stream = Settings.createRecord("s");

      try {
         Settings.setMenuFlag(8, 1);
         Settings.setFlag(7, 0);
         if (this.counters[7] > 0) {
            Settings.setMenuFlag(8, 0);
            Settings.setFlag(7, 1);
         }

         stream.writeByte(this.counters[7]);
      } catch (Exception e) {
      }

      Settings.closeRecord();
   }

   protected final void writeBest() {
      // Overwrites store "e" with the best arcade score; write errors are ignored.
      DataOutputStream stream = Settings.createRecord("e");

      try {
         stream.writeInt(this.bestScore);
      } catch (Exception e) {
      }

      Settings.closeRecord();
   }

   protected final void showSplash() {
      // The splash image is held only until hideSplash, which startNewGame calls.
      this.splashImage = Resources.loadImage(-2147483645);
      this.loadHud();
   }

   protected final void hideSplash() {
      this.splashImage = null;
   }

   protected final boolean updateWait(int delta, int time) {
      // Returns true while still waiting and false on the call that ends the wait.
      boolean waiting = true;
      // The first call arms a 2000 ms deadline from the given time.
      if (this.stateStep == 0) {
         this.deadline = time + 2000;
         this.stateStep = 1;
         this.splashPending = true;
      }

      if (this.stateStep == 1) {
         // A key press ends the wait early; both flags are reset so the next wait starts fresh.
         if (this.deadline < time || this.skipRequested) {
            this.stateStep = 0;
            waiting = false;
            this.skipRequested = false;
            // Flag 3 at 0 means sound is on (see syncSound), so sound 13 plays once when the wait
            // ends.
            if (Settings.getFlag(3) == 0) {
               soundPlayer.play(13, 1);
            }
         }

         this.splashPending = true;
      }

      return waiting;
   }

   protected final void drawSplash(Graphics graphics) {
      // Paints only while the wait runs and only once per request from updateWait.
      if (this.splashPending && this.stateStep == 1) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         // The image is centred on a white screen.
         graphics.drawImage(this.splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         this.splashPending = false;
      }
   }

   /**
    * Track 16 plays in the arcade or while state 1 is still loading; otherwise 14 or 15 by
    * counters[7].
    */
   private void startMusic() {
      if (this.soundOn) {
         int track;
         if (!this.arcadeMode && (this.gameState != 1 || this.loadProgress >= this.images.length)) {
            // Progress 1 and progress 4 or more give track 15; progress 0, 2 and 3 give track 14.
            if (this.counters[7] < 4 && this.counters[7] != 1) {
               track = 14;
            } else {
               track = 15;
            }
         } else {
            track = 16;
         }

         soundPlayer.play(track, -1);
         this.requestRepaint();
      }
   }

   /**
    * weatherLevel is forced to 400 only for this draw, then restored.
    */
   private void drawSprites(Graphics graphics) {
      int savedLevel = this.world.weatherLevel;
      this.world.weatherLevel = 400;
      this.world.drawParticles(graphics, 7, this.backdropClock, 0, 0, false, this.images);
      this.world.weatherLevel = savedLevel;
   }

   public final void tickState(int delta, int time) {
      // A state requested during the last tick is entered before this tick's work, so its setup is
      // in place when it first runs.
      if (this.nextState != 0) {
         this.enterState(this.nextState);
      }

      switch (this.gameState) {
      case 1:
         // Stage -1 lasts one tick, so one frame of the loading screen can show before the
         // blocking data load at stage 0.
         if (this.imageFlags[0] == -1) {
            this.imageFlags[0] = 0;
            break;
         }

         if (this.imageFlags[0] == 0) {
            this.dataStream = null;
            this.paletteChunk = null;

            try {
               if (this.loadOnEnter) {
                  // Images loaded for an earlier level are dropped and their load state cleared to
                  // 0, from slot 2 on, so only what the new level requests is loaded again.
                  for (int index = 2; index < this.imageFlags.length; ++index) {
                     if ((this.imageFlags[index] & 0xf) == 1) {
                        this.images[index] = null;
                        this.imageFlags[index] &= ~0xf;
                     }
                  }

                  this.loadOnEnter = false;
               }

               // The arcade speed bonus in loadTables depends on arcadeMode, which startNewGame
               // sets before entering state 1.
               this.loadTables();
               this.briefingTitleLines = null;
               this.world.load(Resources.openStream(-2147483548), this.counters[7]);
               // sightRange is a tenth of the approximate screen diagonal in fixed point plus one
               // tile: a 176 x 208 screen gives distanceApprox(720896, 729088) = 1089536, then
               // 108953, then 117145.
               this.sightRange = this.distanceApprox(screenWidth << 12, screenHeight - 30 << 12);
               this.sightRange /= 10;
               this.sightRange += 8192;
               Resources.releaseCache();
            } catch (Exception e) {
            }

            this.imageFlags[0] = 1;
         }

         // Every slot has been processed, so the opening transition starts (state 3, wipeKind 1).
         if (this.loadProgress == this.images.length) {
            Resources.releaseCache();
            this.world.allocBuffer();
            this.nextState = 3;
            this.wipeKind = 1;
            if (!this.arcadeMode) {
               // Outside the arcade the hero gets full health from unitStats[0][0] in its health
               // bits, weapon 10 in the low half of [4], which the HUD shows as no weapon, and the
               // visibility flag in [5].
               this.entities[1][0] |= this.unitStats[0][0] << 8;
               this.entities[1][4] &= ~0xffff;
               this.entities[1][4] |= 0xa;
               this.entities[1][5] |= 0x10000000;

               // Objects of types 14, 13, 18 and 1 standing in a scripted cell get that cell's
               // kind in the high half of [4]; the 0x90000 hero handler clears it again when the
               // region is triggered.
               for (int slot = 2; slot < 300; ++slot) {
                  int type;
                  if (this.entities[slot] != null && ((type = this.entities[slot][0] & 0xff) == 14 || type == 13 || type == 18 || type == 1)) {
                     // Cell index is the row times mapCols plus the column, both taken from the
                     // tile part of the position.
                     int cell = (this.entities[slot][2] >> 13) * this.world.mapCols + (this.entities[slot][1] >> 13);
                     int kind;
                     if ((kind = this.world.cellKind(cell)) > 0) {
                        this.entities[slot][4] = kind << 16;
                     }
                  }
               }
            } else {
               // Arcade setup: the hero starts with tier 1 in both halves of [4] and the meter
               // holds 180000 ms. Units below type 9 are removed because the arcade spawners
               // recreate them, and the hero is moved onto the type 40 entity.
               this.entities[1][0] |= this.unitStats[0][0] << 8;
               this.entities[1][4] &= ~0xffff;
               this.entities[1][4] |= 1;
               this.entities[1][4] &= 0xffff;
               this.entities[1][4] |= 0x10000;
               this.entities[1][5] |= 0x10000000;
               this.meterValue = 180000;
               this.score = 0;
               this.bonusStep = 100;
               this.unitSlots = new int[50];

               for (int slot = 2; slot < 300; ++slot) {
                  if (this.entities[slot] != null) {
                     int type;
                     if ((type = this.entities[slot][0] & 0xff) < 9) {
                        this.world.detachUnit(slot);
                        this.entities[slot] = null;
                     } else if (type == 40) {
                        this.world.detachUnit(1);
                        this.entities[1][1] = this.entities[slot][1];
                        this.entities[1][2] = this.entities[slot][2];
                        this.world.reserveCell(1);
                        this.world.advanceTime(0);
                     }
                  }
               }
            }

            // A fresh Random replaces the one used while loading.
            this.world.random = new Random();
            System.gc();
            this.startMusic();
            break;
         }

         // Otherwise one more slice of images is loaded this tick, so the dot bar advances between
         // ticks.
         this.advanceLoad();
         break;
      case 2:
      case 14:
         // States 2 and 14 share the world step; in 14 the minimap is painted instead of the
         // world.
         this.stateTimer += delta;
         if (this.stateTimer > 50) {
            if (this.keyPending) {
               this.handleKeyAction();
            }

            // The step is capped at 200 ms so a stall does not move everything in one large jump;
            // steps from 50 to 200 ms are used as they came.
            if (this.stateTimer > 200) {
               this.stateTimer = 200;
            }

            // Movement and countdowns use this capped step, while updateWorld measures real time
            // on its own for the 500 ms checks.
            this.updateWorld(this.stateTimer);
            this.world.advanceTime(this.stateTimer);
            this.redrawNeeded = true;
            this.stateTimer = 0;
            // Releases are handled after the key action, so a press and release in the same step
            // still act once.
            if (this.releasePending) {
               this.flushKeys();
            }
         }
         break;
      case 3:
         this.stateTimer += delta;
         this.timeInState += delta;
         if (this.stateTimer > 50) {
            // After one second of wipe, wipeKind 0 either reloads (state 1) or, from progress 7
            // on, shows state 15 and resets the saved progress. wipeKind 1 starts play; outside
            // the arcade it first runs the level's opening script counters[2].
            if (this.timeInState > 1000) {
               if (this.wipeKind == 0) {
                  if (this.counters[7] >= 7) {
                     this.nextState = 15;
                     this.counters[7] = 0;
                     this.writeSave();
                  } else {
                     this.nextState = 1;
                  }
               } else if (!this.arcadeMode) {
                  if (this.counters[2] != 0) {
                     this.runScript(this.counters[2]);
                  } else {
                     this.nextState = 2;
                  }
               } else {
                  this.nextState = 2;
               }
            }

            this.redrawNeeded = true;
            this.stateTimer = 0;
         }
         break;
      case 5:
         this.stateTimer += delta;
         this.introTimer += delta;
         if (this.pageDirty) {
            // While the page is being built, the world keeps animating under it and the key check
            // is skipped.
            this.world.advanceTime(delta);
            this.redrawNeeded = true;
            this.stateTimer = 0;
            break;
         }

         if (this.stateTimer > 50) {
            if (this.keyPending) {
               this.handleKeyAction();
            }

            this.redrawNeeded = true;
            this.stateTimer = 0;
            if (this.releasePending) {
               this.flushKeys();
            }
         }
         break;
      case 9:
      case 13:
         this.stateTimer += delta;
         this.introTimer += delta;
         this.endTimer += delta;
         if (this.stateTimer > 50) {
            if (this.keyPending) {
               this.handleKeyAction();
            }

            int step;
            // End screens run the world at half speed, with at least 1 ms per step so animation
            // never stalls; after 1000 ms only animation continues.
            if ((step = this.stateTimer >> 1) == 0) {
               step = 1;
            }

            if (this.endTimer < 1000) {
               this.updateWorld(step);
            }

            this.world.advanceTime(step);
            this.redrawNeeded = true;
            this.stateTimer = 0;
            if (this.releasePending) {
               this.flushKeys();
            }
         }
         break;
      case 12:
         // State 12 reads keys to scroll its result dialog, then falls through into 16 so the
         // backdrop and menu still animate.
         if (this.keyPending) {
            this.handleKeyAction();
         }

         Dialog.scroll(0);
         if (this.releasePending) {
            this.flushKeys();
         }
      case 16:
         this.animateBackdrop(delta, time);
         this.menu.update(delta, time);
         break;
      case 15:
         this.stateTimer += delta;
         // loadProgress stays 0 until fire is pressed; from then on it counts time, and after 2000
         // ms the progress is reset and the menu shown.
         if (this.loadProgress > 0) {
            this.loadProgress += delta;
         }

         if (this.stateTimer > 50) {
            if (this.keyPending) {
               this.handleKeyAction();
            }

            if (this.loadProgress > 2000) {
               this.resetProgress();
            }

            this.redrawNeeded = true;
            this.stateTimer = 0;
            if (this.releasePending) {
               this.flushKeys();
            }
         }
         break;
      default:
         break;
      }

      // When a heart flash ends, the HUD panel is repainted to restore the hearts.
      if (this.flashTimer > 0) {
         this.flashTimer -= delta;
         if (this.flashTimer <= 0) {
            this.fullRedraw = true;
         }
      }
   }

   private void resetProgress() {
      // Both menu flags go back to their no-game values, the progress is zeroed and its store
      // deleted, and menu 2 is queued for handleMenuClosed.
      Settings.setMenuFlag(6, 1);
      Settings.setMenuFlag(8, 1);
      this.counters[7] = 0;
      this.deleteSave();
      this.abortLevel();
      this.pendingAction = 2;
   }

   public final void vibrate(int value) {
      // Vibration is skipped, not queued, while it is switched off.
      if (this.vibrationOn) {
         effects.trigger(value);
      }
   }

   protected final void syncSound() {
      this.soundOn = false;
      // Flag 3 at 0 means sound on and flag 0 at 0 means vibration on; vibration is left alone
      // when there is no effects object.
      if (Settings.getFlag(3) == 0) {
         this.soundOn = true;
      }

      soundPlayer.setEnabled(this.soundOn);
      if (effects != null) {
         this.vibrationOn = false;
         if (Settings.getFlag(0) == 0) {
            this.vibrationOn = true;
         }

         effects.setEnabled(this.vibrationOn);
      }
   }

   public final void startNewGame() {
      this.hideSplash();
      // Menu music is stopped and cached resources released before a level or a resumed game takes
      // over.
      if (this.soundOn) {
         soundPlayer.stop();
      }

      Resources.releaseCache();
      this.redrawNeeded = true;
      this.fullRedraw = true;
      // Flag 8 set means resume: the previous dialog is rebuilt and music restarts. Otherwise flag
      // 10 selects the arcade at progress 6, flag 9 loads the save, and anything else starts at 0
      // and saves that.
      if (Settings.getFlag(8) == 1) {
         Settings.setFlag(8, 0);
         if (Dialog.visible) {
            // The dialog is rebuilt from its saved last position, size, scroll, cursor and text.
            Dialog.setup(Dialog.lastX, Dialog.lastY, Dialog.lastWidth, Dialog.lastHeight, Dialog.lastScroll, Dialog.lastCursor, new int[]{16777215, 0, 0});
            Dialog.setText(Dialog.lastText);
         }

         this.pageDirty = true;
         this.startMusic();
         // The step clock restarts so time spent in the menu is not counted.
         this.lastTickMillis = System.currentTimeMillis();
      } else {
         if (Settings.getFlag(10) == 1) {
            this.arcadeMode = true;
            // The arcade runs at progress 6 and neither loads nor writes the save here.
            this.counters[7] = 6;
            this.counters[8] = -1;
         } else {
            this.arcadeMode = false;
            if (Settings.getFlag(9) == 1) {
               this.loadSave();
            } else {
               this.counters[7] = 0;
               this.writeSave();
            }
         }

         // enterState is called directly, not through nextState, so state 1 is already current
         // when loadOnEnter is set.
         this.enterState(1);
         this.loadOnEnter = true;
      }

      this.pendingAction = 0;
      // A fresh back command with an empty label and the back icon is added each time;
      // handleMenuClosed removes it.
      this.backCommand = new Command("", Command.BACK, 1);
      softkeys.add(this.backCommand, this.backIcon);
      this.clearInput();
      this.resetHeroFlags();
      Settings.setMenuFlag(6, 0);
   }

   public final void handleMenuClosed() {
      // The back command is removed only when a menu is actually being shown.
      if (this.pendingAction == 1) {
         softkeys.remove(this.backCommand);
         menu.show(1);
      } else if (this.pendingAction == 2) {
         softkeys.remove(this.backCommand);
         menu.show(2);
      }

      this.pendingAction = 0;
   }

   private void loadImageRange(int group, boolean force, boolean markLoaded) {
      int[] entry;
      int streamId;
      // Groups without a stream have nothing to load.
      if ((streamId = (entry = LevelData.imageGroups[group])[1]) != -1) {
         int start = this.imageStart[group];
         int index = start;
         int count = this.imageCount[group];
         // Without force, the group is skipped when none of its slots has a load state of 3 or
         // more.
         if (!force) {
            boolean allLoaded = true;

            for (int offset = 0; offset < count; ++offset) {
               if ((this.imageFlags[index + offset] & 0xf) >= 3) {
                  allLoaded = false;
               }
            }

            if (allLoaded) {
               return;
            }
         }

         // Palette and stream stay open for the whole group and are released at the end.
         this.paletteChunk = this.world.loadPalette(entry[2], entry[3]);
         this.dataStream = Resources.openStream(streamId);
         int mirrorMode = entry[0] & ~0xffff;

         // Only source frames, counted by the low 16 bits of entry[0], are read from the stream;
         // mirrored slots are produced from them.
         for (int frame = 0; frame < (entry[0] & 0xffff); ++frame) {
            // A frame is decoded when its own slot or, in pass 1, its mirror slot further on is
            // requested and still empty; otherwise it is read with skip set so the stream still
            // moves past it.
            boolean skip = true;
            if (!force) {
               for (int pass = 0; pass < 2; ++pass) {
                  int target = index;
                  if (pass == 1) {
                     int relative = index - start;
                     // Mode 65536 mirrors frame r into the slot at the same distance from the end:
                     // with 20 slots, frame 0 goes to 19 and frame 9 to 10.
                     if (mirrorMode == 65536) {
                        target = start + count - 1 - relative;
                     } else if (mirrorMode == 131072) {
                        // Mode 131072 mirrors only frames from one eighth up to half of the slots
                        // (8-31 of 64), each block of eight going to a block counted from the end:
                        // 8-15 to 56-63, 16-23 to 48-55, 24-31 to 40-47.
                        int eighth = count >> 3;
                        if (relative < eighth << 2 && relative >= eighth) {
                           target = start + count - 1 - (relative - eighth) / eighth * eighth - (eighth - 1) + relative % eighth;
                        }
                     }
                  }

                  // target > index keeps pass 1 from counting a frame that has no mirror, for
                  // which target stays equal to index.
                  if ((pass == 0 || target > index) && (this.imageFlags[target] & 0xf) >= 3 && this.images[target] == null) {
                     skip = false;
                  }
               }
            } else {
               skip = false;
            }

            byte[] png = this.world.loadPngImage(this.dataStream, this.paletteChunk, index, skip, false);
            if (!skip) {
               // The same two passes place the decoded frame in its own slot and, when there is
               // one, in its mirror slot.
               for (int pass = 0; pass < 2; ++pass) {
                  int target = index;
                  if (pass == 1) {
                     int relative = index - start;
                     if (mirrorMode == 65536) {
                        target = start + count - 1 - relative;
                     } else if (mirrorMode == 131072) {
                        int eighth = count >> 3;
                        if (relative < eighth << 2 && relative >= eighth) {
                           target = start + count - 1 - (relative - eighth) / eighth * eighth - (eighth - 1) + relative % eighth;
                        }
                     }
                  }

                  // With force every slot is filled; otherwise only slots whose load state asks
                  // for it.
                  if (force || (this.imageFlags[target] & 0xf) >= 3) {
                     if (this.images[target] == null) {
                        boolean mirrored = false;
                        // Mode 262144 patches every frame with mirrorPng for its own slot; in
                        // the other modes only the extra mirror copy is patched.
                        if (mirrorMode == 262144 || target > index) {
                           mirrored = true;
                           this.world.mirrorPng(png, 5);
                        }

                        this.images[target] = Image.createImage(png, 0, png.length);
                        if (mirrored) {
                           // A mirrored slot copies the source's flags, then its anchor is flipped
                           // around the image width: anchor -8 on a 16-wide image becomes -(-8 +
                           // 16) = -8, stored as 119, and anchor 0 becomes -16, stored as 111.
                           this.imageFlags[target] = this.imageFlags[index];
                           int anchor = ((this.imageFlags[target] & 0xff0) >> 4) - 127;
                           int flippedAnchor = -(anchor + this.images[target].getWidth());
                           flippedAnchor += 127;
                           this.imageFlags[target] &= ~0xff0;
                           this.imageFlags[target] |= flippedAnchor << 4;
                        }
                     }

                     // markLoaded records load state 1 even for slots that were already filled.
                     if (markLoaded) {
                        this.imageFlags[target] &= ~0xf;
                        this.imageFlags[target] |= 1;
                     }
                  }
               }
            }

            ++index;
         }

         // A close failure is ignored; the references are dropped either way.
         try {
            this.dataStream.close();
         } catch (Exception e) {
         }

         this.dataStream = null;
         this.paletteChunk = null;
      }
   }

   /**
    * Line width of the loading-screen frame, also used by drawText to size its wrap width.
    */
   private static final int frameLineWidth() {
      return 1;
   }

   private void advanceLoad() {
      // Slots below 13 are single images loaded by their own index, and only when their load state
      // asks for it.
      if (this.loadProgress < 13) {
         if ((this.imageFlags[this.loadProgress] & 0xf) >= 3) {
            this.images[this.loadProgress] = Resources.loadImage(this.loadProgress);
            this.imageFlags[this.loadProgress] &= ~0xf;
            this.imageFlags[this.loadProgress] |= 1;
         }
      } else {
         // Above that, the group whose source frames contain loadProgress is loaded whole;
         // loadProgress then jumps to the group's last slot, so with the increment below the next
         // call starts at the next group.
         for (int group = 0; group < LevelData.imageGroups.length; ++group) {
            int[] entry = LevelData.imageGroups[group];
            if (entry[1] != -1 && this.loadProgress >= this.imageStart[group]) {
               int end = this.imageStart[group] + (entry[0] & 0xffff);
               if (this.loadProgress < end) {
                  this.loadImageRange(group, false, true);
                  this.loadProgress += this.imageCount[group] - 1;
               }
            }
         }
      }

      // paintState's dot bar shows loadProgress against images.length, and tickState starts the
      // level once the two are equal.
      ++this.loadProgress;
   }

   /**
    * setColor keeps only the low 24 bits, so -1 is white.
    */
   public final void paintState(Graphics graphics, boolean full) {
      switch (this.gameState) {
      case 1: {
         // Loading screen: a dark fill, a one-pixel white frame, and the corner image split across
         // the two top corners.
         graphics.setColor(-16777215);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         int lineWidth = frameLineWidth();
         int halfBorder = this.cornerOrnament.getWidth() >> 1;
         int borderHeight = this.cornerOrnament.getHeight();
         int rightBorder = screenWidth - halfBorder - 2;
         graphics.setColor(-1);
         // The top line stops short of both corner images, and the side lines start below them.
         graphics.fillRect(2 + halfBorder, 2, rightBorder - (2 + halfBorder), lineWidth);
         graphics.fillRect(2, 2 + borderHeight, lineWidth, screenHeight - 2 - (2 + borderHeight));
         graphics.fillRect(2, screenHeight - 2 - lineWidth, screenWidth - 4, lineWidth);
         graphics.fillRect(screenWidth - 2 - lineWidth, 2 + borderHeight, lineWidth, screenHeight - 2 - (2 + borderHeight));
         // Clipping to half the corner image width shows the image's right half at the left corner
         // and its left half at the right corner.
         graphics.setClip(2, 2, halfBorder, borderHeight);
         graphics.drawImage(this.cornerOrnament, 2 - halfBorder, 2, Graphics.TOP | Graphics.LEFT);
         graphics.setClip(rightBorder, 2, halfBorder, borderHeight);
         graphics.drawImage(this.cornerOrnament, rightBorder, 2, Graphics.TOP | Graphics.LEFT);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         // Briefing text appears once the level data has been read (stage 1).
         if (this.imageFlags[0] == 1) {
            this.drawText(graphics, -1, true, -1);
         }

         // Dots sit one pixel apart across the width less 26 pixels: with 5-pixel dots on a 176
         // screen that is 25 dots, the row starts at x = 13, and half the slots loaded fills 12 of
         // them.
         int dotStep = this.dotOn.getWidth() + 1;
         int dotCount = (screenWidth - 26) / dotStep;
         int filled = dotCount * this.loadProgress / this.images.length;
         int x = screenWidth - (dotCount * dotStep - 1) >> 1;
         int y;
         // The row sits at 171/208 of the height, but at least 10 pixels above the bottom.
         if ((y = 171 * screenHeight / 208) + this.dotOn.getHeight() > screenHeight - 10) {
            y = screenHeight - 10 - this.dotOn.getHeight();
         }

         for (int dot = 0; dot < dotCount; ++dot) {
            int wave = 1;
            // Dots step up and down by one pixel in groups of two, giving a wave.
            if ((dot & 3) < 2) {
               wave = -1;
            }

            if (dot < filled) {
               graphics.drawImage(this.dotOn, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
               graphics.drawImage(this.dotOff, x, y, Graphics.TOP | Graphics.LEFT);
            }

            x += dotStep;
            y += wave;
         }

         return;
      }
      case 2:
         // The HUD panel is repainted only on request; the world and meter on every step.
         if (this.redrawNeeded) {
            if (this.fullRedraw) {
               this.fullRedraw = false;
               this.drawHud(graphics);
            }

            this.world.paint(graphics);
            this.drawMeter(graphics);
            return;
         }
         break;
      case 3: {
         // wipeKind 0 paints the world once at the start, then black edges close in; wipeKind 1
         // opens them from the centre. Edges reach half the screen at 1000 ms: on a 176-wide
         // screen edgeX is 44 at 500 ms.
         if (this.wipeKind == 0 && this.timeInState < 4) {
            this.world.paint(graphics);
            this.drawMeter(graphics);
            return;
         }

         int edgeX = this.timeInState * screenWidth / 2000;
         int edgeY = this.timeInState * screenHeight / 2000;
         if (this.wipeKind != 0) {
            edgeX = (screenWidth >> 1) - edgeX;
            edgeY = (screenHeight >> 1) - edgeY;
            this.world.paint(graphics);
            this.drawHud(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
         }

         // The bands are drawn over what is already on screen, so a closing wipe covers the single
         // picture painted at its start.
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, edgeY);
         graphics.fillRect(0, 0, edgeX, screenHeight);
         graphics.fillRect(screenWidth - edgeX, 0, edgeX, screenHeight);
         graphics.fillRect(0, screenHeight - edgeY, screenWidth, edgeY);
         return;
      }
      case 5:
         // The box and page are repainted only when pageDirty is set; it stays set during the 600
         // ms opening.
         if (this.pageDirty) {
            this.drawMeter(graphics);
            this.world.paint(graphics);
            this.drawHud(graphics);
            this.pageDirty = false;
            int textX = 1;
            int boxWidth = screenWidth - 2;
            int boxHeight = screenHeight - 14;
            boxHeight -= 30;
            int innerColor;
            // A speaker code other than 2 picks the first colour pair; code 2, or no step list,
            // picks the second.
            if (this.stepIds != null && this.stepIds[this.loadProgress - 1] != 2) {
               graphics.setColor(-8623227);
               innerColor = -5267210;
            } else {
               graphics.setColor(-5934262);
               innerColor = -3164264;
            }

            int visibleHeight = boxHeight;
            // The box grows downward over the first 600 ms of introTimer; at 300 ms it is half its
            // full height.
            if (this.introTimer < 600) {
               visibleHeight = boxHeight * this.introTimer / 600;
               this.pageDirty = true;
            }

            graphics.setClip(1, 37, boxWidth, visibleHeight);
            graphics.fillRect(1, 37, boxWidth, visibleHeight);
            graphics.setColor(-13487546);
            graphics.drawRect(1, 37, boxWidth - 1, visibleHeight - 1);
            graphics.setColor(innerColor);
            graphics.drawRect(2, 38, boxWidth - 3, visibleHeight - 3);
            if (this.introTimer >= 600) {
               Dialog.scroll(0);
               int portrait;
               // Messages 78-82 (speaker codes 1-5) each have a portrait in image group 52; any
               // other message gets a plain 9-pixel indent.
               switch (this.messageId) {
               case 78:
                  portrait = 3;
                  break;
               case 79:
                  portrait = 0;
                  break;
               case 80:
                  portrait = 4;
                  break;
               case 81:
                  portrait = 1;
                  break;
               case 82:
                  portrait = 2;
                  break;
               default:
                  portrait = -1;
                  break;
               }

               graphics.setClip(0, 0, screenWidth, screenHeight);
               if (portrait >= 0 && portrait < 5) {
                  int image = this.imageStart[52] + portrait;
                  int width = this.images[image].getWidth();
                  int height = this.images[image].getHeight();
                  graphics.setColor(-13487546);
                  graphics.fillRect(7, 43, width + 2, height + 2);
                  graphics.drawImage(this.images[image], 8, 44, Graphics.TOP | Graphics.LEFT);
                  textX = 7 + width;
                  textX += 5;
               } else {
                  textX += 9;
               }

               graphics.setColor(16777215);
               // The message text for messageId is drawn as a heading line, with Dialog painting
               // the page below.
               graphics.drawString(Resources.getText(this.messageId), textX, 43, Graphics.TOP | Graphics.LEFT);
               Dialog.paint(graphics);
               return;
            }
         }
         break;
      case 9:
      case 13:
         if (this.redrawNeeded) {
            this.world.paint(graphics);
            if (this.fullRedraw) {
               this.fullRedraw = false;
               this.drawHud(graphics);
            }

            this.drawMeter(graphics);
            // End screens: after 1000 ms the title lines show; the subtitle lines wait until 2000
            // ms, and the loop returns early before then.
            if (this.endTimer > 1000) {
               Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
               Font subtitleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
               int lineHeight = titleFont.getHeight();
               String[] lines = this.titleLines;
               int lineCount = lines.length + this.subtitleLines.length;
               int titleHeight = lineHeight * lines.length;
               int totalHeight = titleHeight + subtitleFont.getHeight() * this.subtitleLines.length;
               int centerX = screenWidth >> 1;
               int y = screenHeight - totalHeight >> 1;
               y += 15;
               graphics.setClip(0, 0, screenWidth, screenHeight);
               graphics.setFont(titleFont);

               for (int line = 0; line < lineCount; ++line) {
                  int lineIndex = line;
                  if (line >= this.titleLines.length) {
                     if (this.endTimer < 2000) {
                        return;
                     }

                     lines = this.subtitleLines;
                     graphics.setFont(subtitleFont);
                     lineHeight = subtitleFont.getHeight();
                     lineIndex -= this.titleLines.length;
                  }

                  // Each line gets a one-pixel black outline by drawing it four times at offsets,
                  // then once in white on top.
                  graphics.setColor(0);
                  graphics.drawString(lines[lineIndex], centerX - 1, y, Graphics.TOP | Graphics.HCENTER);
                  graphics.drawString(lines[lineIndex], centerX, y - 1, Graphics.TOP | Graphics.HCENTER);
                  graphics.drawString(lines[lineIndex], centerX + 1, y, Graphics.TOP | Graphics.HCENTER);
                  graphics.drawString(lines[lineIndex], centerX, y + 1, Graphics.TOP | Graphics.HCENTER);
                  graphics.setColor(16777215);
                  graphics.drawString(lines[lineIndex], centerX, y, Graphics.TOP | Graphics.HCENTER);
                  y += lineHeight;
               }

               return;
            }
         }
         break;
      case 12:
      case 16:
         // Menu states paint the backdrop every frame with the dialog over it.
         this.drawBackdrop(graphics);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         Dialog.paint(graphics);
         return;
      case 14:
         if (this.fullRedraw) {
            this.fullRedraw = false;
            this.drawHud(graphics);
         }

         if (this.redrawNeeded) {
            // State 14 shows the minimap in place of the world, keeping the HUD.
            this.world.drawMinimap(graphics);
            return;
         }
         break;
      case 15: {
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         int fade;
         if ((fade = this.loadProgress) > 2000) {
            fade = 2000;
         }

         // Once fire is pressed, the text fades from white to black over 2000 ms: at 1000 ms the
         // grey level is 255 - 127 = 128.
         int level = 255 - 255 * fade / 2000;
         graphics.setColor(level << 16 | level << 8 | level);
         Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
         graphics.setFont(font);
         int centerX = screenWidth >> 1;
         int y = screenHeight - font.getHeight() * this.titleLines.length >> 1;

         for (int line = 0; line < this.titleLines.length; ++line) {
            graphics.drawString(this.titleLines[line], centerX, y, Graphics.TOP | Graphics.HCENTER);
            y += font.getHeight();
         }
         break;
      }
      default:
         break;
      }
   }

   /**
    * The bar drains towards its right end. fill is barWidth * meterValue / 10000 (180000 in the
    * arcade), so at 5000 on a 160-wide bar, 80 pixels remain, starting at margin + 80. The widest
    * of the three icon frames is rounded up to even so half of it gives equal margins.
    */
   private void drawMeter(Graphics graphics) {
      if (this.meterValue > 0) {
         int maxWidth = 0;
         int maxHeight = 0;
         int image = this.imageStart[24];

         for (int frame = 0; frame < 3; ++frame) {
            if (this.images[image].getWidth() > maxWidth) {
               maxWidth = this.images[image].getWidth();
            }

            if (this.images[image].getHeight() > maxHeight) {
               maxHeight = this.images[image].getHeight();
            }

            ++image;
         }

         if ((maxWidth & 1) != 0) {
            ++maxWidth;
         }

         int margin = maxWidth >> 1;
         int barWidth = screenWidth - (margin << 1);
         int y = maxHeight + 30;
         int scaled = barWidth * this.meterValue;
         int fill;
         if (this.arcadeMode) {
            fill = scaled / 180000;
         } else {
            fill = scaled / 10000;
         }

         int x = margin + (barWidth - fill);
         graphics.setColor(16711680);
         graphics.fillRect(x, y, fill, 1);
         graphics.setColor(16776960);
         graphics.fillRect(x + fill - 1, y, 1, 1);
         // The icon sits at the bar's left end, cycling through its three frames one per painted
         // frame.
         this.world.drawSprite(Math.abs(this.animFrame) % 3, x, y, 24, graphics);
         ++this.animFrame;
      }
   }

   /**
    * Fills a panel with a dark line along the top and bottom and four inset outlines; the clip is
    * left set to the panel.
    */
   private void drawPanel(Graphics graphics, int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
      graphics.setColor(-5934262);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(-13028301);
      graphics.fillRect(x, y, width, 1);
      graphics.fillRect(x, y + height - 1, width, 1);
      graphics.setColor(-7710673);
      graphics.drawRect(x + 1, y + 2, width - 3, height - 5);
      graphics.drawRect(x + 2, y + 3, width - 5, height - 7);
      graphics.setColor(-3164264);
      graphics.drawRect(x, y + 1, width - 1, height - 3);
      graphics.drawRect(x + 3, y + 4, width - 7, height - 9);
   }

   final void drawHud(Graphics graphics) {
      // The HUD is a 30-pixel panel: health hearts from the left, the weapon icon at the right
      // edge and the item icon just left of it.
      this.drawPanel(graphics, 0, 0, screenWidth, 30);
      int right = screenWidth - 4;
      int weaponWidth = 0;

      // The widest of the three weapon frames reserves the weapon space, so the layout does not
      // shift when the weapon changes.
      for (int index = 0; index < 3; ++index) {
         int iconWidth;
         if ((iconWidth = this.images[index + this.imageStart[17]].getWidth()) > weaponWidth) {
            weaponWidth = iconWidth;
         }
      }

      int afterWeapon = right - (weaponWidth + 2);
      int iconBase = this.imageStart[17];
      int itemIcon = 4 + iconBase;
      int itemWidth = this.images[itemIcon].getWidth();
      int heartsSpace = afterWeapon - (itemWidth + 2);
      // Health is bits 8-15 of the hero's [0] and full health is split over five hearts: with 100,
      // each heart is 20, so 47 shows 2 full hearts and a 7/20 partial one.
      int health = (this.entities[1][0] & 0xff00) >> 8;
      int perHeart = this.unitStats[0][0] / 5;
      int fullHearts = health / perHeart;
      int partHeart = health % perHeart;
      iconBase += 3;
      int heartWidth = this.images[iconBase].getWidth();
      int heartHeight = this.images[iconBase].getHeight();
      int available = heartsSpace;
      // Hearts may use at most half the screen width.
      if (heartsSpace > screenWidth >> 1) {
         available = screenWidth >> 1;
      }

      // Hearts overlap by enough to fit five in that space, and by at least a quarter heart:
      // 12-wide hearts in 60 pixels overlap by 3, so they are drawn 9 pixels apart.
      int overlap = 0;
      if (heartWidth * 5 > available) {
         overlap = (heartWidth * 5 - available) / 5;
      }

      if (overlap < heartWidth >> 2) {
         overlap = heartWidth >> 2;
      }

      int spacing = heartWidth - overlap;
      // The left margin is a quarter of the space left after the five hearts, plus 2; the weapon
      // sits the same distance from the right edge.
      int margin = heartsSpace - (4 * spacing + heartWidth) >> 2;
      margin += 2;
      int weapon = this.entities[1][4] & 0xffff;
      int weaponX = screenWidth - margin - weaponWidth;
      // Weapon value 10 draws no weapon icon; 0 uses frame 2, 1 uses frame 1, anything else frame
      // 0.
      if (weapon != 10) {
         int weaponFrame;
         switch (weapon) {
         case 0:
            weaponFrame = 2;
            break;
         case 1:
            weaponFrame = 1;
            break;
         default:
            weaponFrame = 0;
            break;
         }

         int weaponIcon = weaponFrame + this.imageStart[17];
         graphics.drawImage(this.images[weaponIcon], weaponX + (weaponWidth - this.images[weaponIcon].getWidth()), 15, Graphics.VCENTER | Graphics.LEFT);
      }

      if (this.hasItem) {
         graphics.drawImage(this.images[itemIcon], weaponX - (itemWidth + margin), 15, Graphics.VCENTER | Graphics.LEFT);
      }

      int partWidth = 0;
      // A partial heart is clipped to its share of the width and is at least one pixel wide.
      if (partHeart > 0 && (partWidth = partHeart * heartWidth / perHeart) == 0) {
         partWidth = 1;
      }

      int top = 30 - heartHeight >> 1;
      int x = margin;
      // During a flash the hearts are replaced by one solid bar of the flash colour.
      if (this.flashTimer > 0) {
         if (this.flashColor == 1) {
            graphics.setColor(-1);
         } else {
            graphics.setColor(-65536);
         }

         graphics.fillRect(x, top, spacing * fullHearts + partWidth, heartHeight);
         return;
      }

      for (int heart = 0; heart < fullHearts; ++heart) {
         if (this.flashTimer > 0) {
            graphics.fillRect(x, top, heartWidth, heartHeight);
         } else {
            graphics.drawImage(this.images[iconBase], x, top, Graphics.TOP | Graphics.LEFT);
         }

         x += spacing;
      }

      if (partHeart > 0) {
         graphics.setClip(x, top, partWidth, heartHeight);
         graphics.drawImage(this.images[iconBase], x, top, Graphics.TOP | Graphics.LEFT);
      }
   }

   public final void onPress(int keyCode, int gameAction) {
      // Any key ends a splash wait, even one that maps to no action.
      this.skipRequested = true;
      int action;
      // Presses that map to an action are ignored while loading and while an earlier press still
      // awaits handleKeyAction.
      if ((action = this.keyToAction(keyCode, gameAction)) != 12 && this.gameState != 1 && this.acceptKeys) {
         // keyCount can drop below 0 when keys pressed before input was cleared are released, so
         // it is clamped first.
         if (this.keyCount < 0) {
            this.keyCount = 0;
         }

         // Only the first 128 held keys are recorded; keyCount still counts the rest.
         if (this.keyCount < 128) {
            this.keyHistory[this.keyCount] = (byte) action;
         }

         ++this.keyCount;
         this.acceptKeys = false;
         this.lastKey = action;
         this.keyPending = true;
      }
   }

   public final void onRelease(int keyCode, int gameAction) {
      this.releasedKey = this.keyToAction(keyCode, gameAction);
      this.releasePending = true;
      // Releases of unmapped keys only set releasePending.
      if (this.releasedKey != 12) {
         // In the minimap (state 14, or about to enter it) held-key tracking stops; releasing the
         // key with action 10 clears input, and clearInput then returns play to state 2.
         if (this.gameState != 14 && this.nextState != 14) {
            // With more than one key held, the released action is removed from keyHistory by
            // compacting it, lastKey switches to a neighbouring entry, and the change is queued as
            // a new press so handleKeyAction applies the key still held.
            if (this.keyCount > 1) {
               int kept = 0;

               for (int index = 0; index < this.keyCount; ++index) {
                  this.keyHistory[kept] = this.keyHistory[index];
                  if (this.releasedKey == this.keyHistory[kept]) {
                     if (index == this.keyCount - 1) {
                        this.lastKey = this.keyHistory[index - 1] & 0xff;
                     } else {
                        this.lastKey = this.keyHistory[kept + 1] & 0xff;
                     }
                  } else {
                     ++kept;
                  }
               }

               this.acceptKeys = false;
               this.keyPending = true;
            }

            // With one key held, lastKey stays as it was; flushKeys stops the hero once keyCount
            // reaches 0.
            --this.keyCount;
         } else if (this.releasedKey == 10) {
            this.clearInput();
            return;
         }
      }
   }

   public final void flushKeys() {
      // Runs only when no press is waiting to be handled.
      if (this.acceptKeys) {
         // When no key is held, the hero stops moving. A hero firing (0x50000) keeps its state
         // except with tier 2, where the release stops it; other tiers end the shot themselves
         // when the reload countdown ends.
         if (this.keyCount <= 0) {
            this.clearInput();
            int heroState;
            if ((heroState = this.entities[1][0] & 0xff0000) != 0) {
               if ((this.entities[1][4] & ~0xffff) == 0x20000) {
                  this.entities[1][0] &= ~0xff0000;
                  this.entities[1][0] |= 0x20000;
               } else if (heroState != 0x50000) {
                  this.entities[1][0] &= ~0xff0000;
                  this.entities[1][0] |= 0x20000;
               }
            }
         }

         this.releasePending = false;
      }
   }

   public final void onCommand(Command command) {
      // In the arcade result screen (state 12), the OK command starts a fresh arcade game and back
      // returns to the menu with menu flag 6 set.
      if (this.gameState == 12) {
         if (command == this.exitCommand) {
            softkeys.remove(this.exitCommand);
            Settings.setFlag(8, 0);
            Settings.setFlag(10, 1);
            this.startNewGame();
            return;
         }

         if (command == this.backCommand) {
            Settings.setMenuFlag(6, 1);
            this.abortLevel();
            this.pendingAction = 2;
         }
      } else if (command == this.backCommand) {
         // Elsewhere only the back command reacts: play stops and menu 2 is queued.
         this.abortLevel();
         this.pendingAction = 2;
      }
   }

   private void abortLevel() {
      // Stops the music and forgets all held keys.
      if (this.soundOn) {
         soundPlayer.stop();
      }

      this.clearInput();
   }

   private void clearInput() {
      // Forgetting held keys also leaves the minimap, since state 14 lasts only while its key is
      // held.
      this.acceptKeys = true;
      this.keyPending = false;
      this.lastKey = 12;
      this.keyCount = 0;
      if (this.gameState == 14 || this.nextState == 14) {
         this.nextState = 2;
      }
   }

   private void resetHeroFlags() {
      // Only a hero with health left is set back to standing (0x20000); a dead hero keeps state 0.
      if (this.entities != null && (this.entities[1][0] & 0xff00) != 0) {
         this.entities[1][0] &= ~0xff0000;
         this.entities[1][0] |= 0x20000;
      }
   }

   /**
    * Actions 0-7 are directions, 8 fires, 10 opens state 14, 11 toggles weapon 10 and 12 means
    * none. Keys 3 and 7 map only in state 2; unlisted keys fall back to game actions.
    */
   private int keyToAction(int keyCode, int gameAction) {
      switch (keyCode) {
      case Canvas.KEY_POUND:
         return 10;
      case Canvas.KEY_STAR:
         return 9;
      case Canvas.KEY_NUM0:
         return 11;
      case Canvas.KEY_NUM1:
         return 7;
      case Canvas.KEY_NUM2:
         return 0;
      case Canvas.KEY_NUM3:
         // Keys 3 and 7 act as diagonals in play only; in other states they reach the final return
         // of 12, not the game-action table.
         if (this.gameState == 2) {
            return 1;
         }
         break;
      case Canvas.KEY_NUM4:
         return 6;
      case Canvas.KEY_NUM5:
         return 8;
      case Canvas.KEY_NUM6:
         return 2;
      case Canvas.KEY_NUM7:
         if (this.gameState == 2) {
            return 5;
         }
         break;
      case Canvas.KEY_NUM8:
         return 4;
      case Canvas.KEY_NUM9:
         return 3;
      default:
         switch (gameAction) {
         case Canvas.UP:
            return 1;
         case Canvas.LEFT:
            return 7;
         case Canvas.RIGHT:
            return 3;
         case Canvas.DOWN:
            return 5;
         case Canvas.FIRE:
            return 8;
         default:
            return 12;
         }
      }

      return 12;
   }

   protected final void animateBackdrop(int delta, int time) {
      // Runs the backdrop particles three times faster than real time and asks for a repaint every
      // tick.
      this.backdropClock += delta * 3;
      Dialog.scroll(0);
      Settings.needsRepaint = true;
   }

   /**
    * Each channel is held with 16 fraction bits so small per-band steps add up: red already sits
    * at bits 16-23, while green and blue are shifted up to match. From black to full red on a
    * 208-pixel screen with step 5, red grows by 0xff0000 * 5 / 208 per band, about 6 levels.
    */
   private void drawGradient(int topColor, int bottomColor, int step, Graphics graphics) {
      int red = topColor & 0xff0000;
      int green = (topColor & 0xff00) << 8;
      int blue = (topColor & 0xff) << 16;
      int redRange = (bottomColor & 0xff0000) - red;
      int greenRange = ((bottomColor & 0xff00) << 8) - green;
      int blueRange = ((bottomColor & 0xff) << 16) - blue;
      int redScaled = redRange * step;
      int greenScaled = greenRange * step;
      int blueScaled = blueRange * step;
      int redStep = redScaled / screenHeight;
      int greenStep = greenScaled / screenHeight;
      int blueStep = blueScaled / screenHeight;
      // The top byte set here is ignored by setColor, which keeps the low 24 bits; masking with
      // ~0xffff drops red's fraction bits.
      int redAccum = red | 0xff000000;

      // Bands are step pixels tall.
      for (int y = 0; y < screenHeight; y += step) {
         graphics.setColor(redAccum & ~0xffff | green >> 16 << 8 | blue >> 16);
         graphics.fillRect(0, y, screenWidth, step);
         redAccum += redStep;
         green += greenStep;
         blue += blueStep;
      }
   }

   protected final void drawBackdrop(Graphics graphics) {
      this.loadHud();
      // Gradient from the menu's second colour down to a fixed colour in 5-pixel bands, with the
      // particles drawn over it.
      this.drawGradient(menu.getColors()[1], -3156509, 5, graphics);
      this.drawSprites(graphics);
   }

   private void enterState(int state) {
      switch (state) {
      case 1:
         // Level load: releases the previous map, resets per-level play values and starts at image
         // slot 2, while slot 0's flag becomes the load stage.
         this.world.releaseData();
         this.loadProgress = 2;
         this.imageFlags[0] = -1;
         // No script queue is active at the start of a level.
         this.scriptIndex = -1;
         this.hasItem = false;
         this.meterValue = 0;
         this.fullRedraw = true;
         this.alarmed = false;
         this.combo = 0;
         this.cooldown = 0;
         this.allySlot = 0;
         this.counters[5] = 0;
         this.counters[6] = 0;
         if (this.soundOn) {
            soundPlayer.play(16, -1);
         }
         break;
      case 2:
         // Entering play forgets held keys; coming from state 14, clearInput would also ask for
         // state 2 again, which the reset of nextState at the end cancels.
         this.clearInput();
         this.lastTickMillis = System.currentTimeMillis();
         this.fullRedraw = true;
         break;
      case 3:
         this.loadProgress = 0;
         this.timeInState = 0;
         break;
      case 5: {
         this.clearInput();
         // The page list starts at the speaker code of the first pair, since runScript left
         // loadProgress at 1.
         this.messageId = 77 + this.stepIds[this.loadProgress - 1];
         // Box geometry: 7-pixel margins, the 30-pixel HUD above and a 3-pixel inset, so the text
         // starts at y = 40 with the screen width less 10; with a portrait, it starts lower.
         int top = 7;
         int width = screenWidth - 2;
         int height = screenHeight - 14;
         top += 30;
         height -= 30;
         width -= 8;
         top += 3;
         height -= 6;
         if (this.messageId > 0) {
            short portrait = this.imageStart[52];
            int portraitSpace = this.images[portrait].getHeight() + 5 - 7;
            top = 40 + portraitSpace;
            height -= portraitSpace;
         }

         // The box never reaches the bottom 10 pixels.
         int limit = screenHeight - 10;
         if (top + height > limit) {
            height = limit - top;
         }

         Dialog.setup(5, top, width, height, 0, 0, new int[]{16777215, 0, 0});
         if (this.messageId > 0) {
            Dialog.setText(Resources.getText(this.stepIds[this.loadProgress]));
         } else {
            Dialog.setText(Resources.getText(this.stepIds[this.loadProgress]));
         }

         this.introTimer = 0;
         menu.setLayout(2, 0, null);
         this.pageDirty = true;
         this.fullRedraw = true;
         break;
      }
      case 9: {
         Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
         this.endTimer = 0;
         // Win screen: title text 77 wrapped in the large font and the hint text 84 as subtitle in
         // the small font, both to the screen width.
         this.titleLines = Dialog.wrapText(Resources.getText(77), screenWidth, titleFont);
         String hint = Resources.getText(84);
         String subtitle = new StringBuffer().append("\\n").append(hint).toString();
         Font subtitleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         this.subtitleLines = Dialog.wrapText(subtitle, screenWidth, subtitleFont);
         break;
      }
      case 12:
         // Arcade result: a full-screen dialog with title 31 and text 83 filled with the score and
         // best score, plus back and OK softkeys handled in onCommand.
         Dialog.open(null, Resources.getText(31), 1, 0, 0, screenWidth, screenHeight, null);
         Dialog.setText(Resources.formatText(83, new String[]{"" + this.score, "" + this.bestScore}));
         menu.setLayout(1, 0, null);
         this.backCommand = new Command(Resources.getText(12), Command.BACK, 1);
         this.exitCommand = new Command(Resources.getText(11), Command.OK, 1);
         softkeys.add(this.backCommand, null);
         softkeys.add(this.exitCommand, null);
         break;
      case 13: {
         Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
         this.endTimer = 0;
         // Loss screen: same layout as state 9, with title text 76.
         this.titleLines = Dialog.wrapText(Resources.getText(76), screenWidth, titleFont);
         String hint = Resources.getText(84);
         String subtitle = new StringBuffer().append("\\n").append(hint).toString();
         Font subtitleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         this.subtitleLines = Dialog.wrapText(subtitle, screenWidth, subtitleFont);
         break;
      }
      case 15: {
         Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
         // Final screen after the last level: text 75 and the hint 84 in one block; loadProgress 0
         // waits for fire.
         this.titleLines = Dialog.wrapText(new StringBuffer().append(Resources.getText(75)).append("\\n\\n").append(Resources.getText(84)).toString(), screenWidth, font);
         this.loadProgress = 0;
         break;
      }
      default:
         break;
      }

      // gameState changes only after setup, and nextState is cleared last so a request made by
      // clearInput during setup is dropped.
      this.gameState = state;
      this.nextState = 0;
   }

   public final void initEntities() {
      // Fixed capacities: 310 entity slots, 50 unit and targetable entries, 64 scripts and 20
      // spawners; slotCount restarts at 0 for the new level.
      this.entities = new int[310][];
      this.unitSlots = new int[50];
      this.targetableSlots = new int[50];
      this.slotCount = 0;
      this.scripts = new int[64][];
      this.spawnerSlots = new int[20];
   }

   /**
    * Takes the first free slot in 1-299, or in 300-309 for types 41 and up. Row length depends on
    * the type: units get 11 ints, targetable objects (unitStats[type][2] == 1) get 7, types 38 and
    * 39 get 6, and types 13, 14 and 18 get 5 so [4] can carry a region kind. Other objects get 4
    * and effects 8. Only rows long enough to have [5] are tracked and get their cell stored there.
    * slotIndex is where the slot is recorded in unitSlots or spawnerSlots; the arcade spawner loop
    * relies on both using the same index.
    */
   public final int spawnEntity(int type, int slotIndex, int tileX, int tileY) {
      int slot = 1;
      int end = 300;
      boolean tracked = false;
      if (type >= 41) {
         slot = 300;
         end = 310;
      }

      // The first null row in the range is taken.
      while (slot < end && this.entities[slot] != null) {
         ++slot;
      }

      if (type < 9) {
         // Type 0, the hero, is not listed in unitSlots.
         if (type != 0) {
            this.unitSlots[slotIndex] = slot;
         }

         if (type == 7) {
            this.allySlot = slot;
         }

         this.entities[slot] = new int[11];
         // Health starts at the type's full value from unitStats column 0.
         this.entities[slot][0] |= this.unitStats[type][0] << 8;
         if (type == 3 || type == 4 || type == 5 || type == 2 || type == 8 || type == 6) {
            // Setting bit 16 of [9] makes its high half 1, the hero's slot, as these types'
            // initial target; tryAttack only lets the hero aim at units whose target is 1.
            this.entities[slot][9] |= 0x10000;
         }

         // Positions are tile centres: tile << 13 plus half a tile (0x1000).
         this.entities[slot][1] = tileX << 13 | 0x1000;
         this.entities[slot][2] = tileY << 13 | 0x1000;
         // 0x20000 is the standing state; the rest of the code treats state 0 as inactive.
         this.entities[slot][0] |= 0x20000;
         tracked = true;
      } else if (type < 41) {
         if (this.unitStats[type][2] == 1) {
            this.targetableSlots[this.slotCount++] = slot;
            this.entities[slot] = new int[7];
            this.entities[slot][0] |= this.unitStats[type][0] << 8;
            tracked = true;
         } else if (type != 38 && type != 39) {
            if (type != 14 && type != 13 && type != 18) {
               this.entities[slot] = new int[4];
            } else {
               this.entities[slot] = new int[5];
            }
         } else {
            this.entities[slot] = new int[6];
            this.spawnerSlots[slotIndex] = slot;
            tracked = true;
         }

         this.entities[slot][1] = tileX << 13 | 0x1000;
         this.entities[slot][2] = tileY << 13 | 0x1000;
         this.entities[slot][0] |= 0x20000;
      } else {
         this.entities[slot] = new int[8];
         if (type == 41) {
            // Type 41 effects land at a random point in the quarter of the tile nearest its origin
            // and get 220 ms of life (0xdc in bits 8-15), counted down in updateWorld.
            int jitterX = this.world.nextRandom() & 0x1fff;
            int jitterY = (this.world.nextRandom() & 0x1fff) >> 1;
            this.entities[slot][1] = (tileX << 13) + (jitterX - (jitterX >> 1));
            this.entities[slot][2] = (tileY << 13) + jitterY;
            this.entities[slot][0] |= 0xdc00;
         } else if (type == 42) {
            // Type 42 starts at the tile corner; the caller sets its speed and life.
            this.entities[slot][1] = tileX << 13;
            this.entities[slot][2] = tileY << 13;
         }
      }

      this.entities[slot][0] |= type;
      int cell = this.world.reserveCell(slot);
      if (tracked) {
         this.entities[slot][5] |= cell;
      }

      return slot;
   }

   private void handleKeyAction() {
      switch (this.gameState) {
      case 2: {
         // Fire acts only while the hero's reload countdown (high half of [8]) is 0. A weapon of
         // 10 is first swapped back to the tier kept in the high half of [4], then a living hero
         // enters the firing state.
         if (this.lastKey == 8) {
            if ((this.entities[1][8] & ~0xffff) == 0) {
               if ((this.entities[1][4] & 0xffff) == 10) {
                  this.entities[1][4] &= ~0xffff;
                  // The low half is cleared, then the high half is shifted down into it.
                  this.entities[1][4] |= (this.entities[1][4] & ~0xffff) >> 16;
                  this.fullRedraw = true;
               }

               if ((this.entities[1][0] & 0xff0000) != 0) {
                  this.entities[1][0] &= ~0xff0000;
                  this.entities[1][0] |= 0x50000;
               }
            }
            break;
         }

         // Action 10 shows the minimap while its key is held.
         if (this.lastKey == 10) {
            this.nextState = 14;
            this.resetHeroFlags();
            break;
         }

         // Action 11 toggles between the weapon and 10, stopping the hero when it switches to 10.
         if (this.lastKey == 11) {
            if ((this.entities[1][4] & 0xffff) == 10) {
               this.entities[1][4] &= ~0xffff;
               this.entities[1][4] |= (this.entities[1][4] & ~0xffff) >> 16;
            } else {
               this.entities[1][4] &= ~0xffff;
               this.entities[1][4] |= 0xa;
               this.entities[1][0] &= ~0xff0000;
               this.entities[1][0] |= 0x20000;
            }

            this.fullRedraw = true;
            break;
         }

         // The facing is the action plus 4, modulo 8: action 0 (key 2) gives facing 4, which
         // moveEntity turns into a step toward smaller x and y; the hero then enters the moving
         // state 0x90000.
         boolean moving = true;
         int direction = 0;
         if (this.lastKey == 0) {
            direction = 4;
         } else if (this.lastKey == 1) {
            direction = 5;
         } else if (this.lastKey == 2) {
            direction = 6;
         } else if (this.lastKey == 3) {
            direction = 7;
         } else if (this.lastKey == 4) {
            direction = 0;
         } else if (this.lastKey == 5) {
            direction = 1;
         } else if (this.lastKey == 6) {
            direction = 2;
         } else if (this.lastKey == 7) {
            direction = 3;
         } else {
            moving = false;
         }

         if (moving) {
            this.entities[1][3] &= ~0xf;
            this.entities[1][3] |= direction;
            this.entities[1][0] &= ~0xff0000;
            this.entities[1][0] |= 0x90000;
         }
         break;
      }
      case 5:
         // After the 600 ms opening, fire and down keys (4 and 5) scroll the page, then move to
         // the next pair of step ids, and after the last pair close the dialog and resume any
         // script queue.
         if (this.introTimer > 600 && (this.lastKey == 4 || this.lastKey == 8 || this.lastKey == 5)) {
            if (!Dialog.isAtEnd()) {
               this.pageDirty = true;
               Dialog.scroll(1);
               break;
            }

            // loadProgress points at a text id; when it is the last entry, no pages are left.
            if (this.loadProgress == this.stepIds.length - 1) {
               Dialog.close();
               this.nextState = 2;
               if (this.scriptIndex >= 0) {
                  ++this.scriptIndex;
                  this.runScriptQueue();
               }
               break;
            }

            // Pages come in pairs, so the index moves by two.
            this.loadProgress += 2;
            if (this.stepIds[this.loadProgress - 1] > 0) {
               this.messageId = 77 + this.stepIds[this.loadProgress - 1];
               Dialog.setText(Resources.getText(this.stepIds[this.loadProgress]));
            } else {
               Dialog.setText(Resources.getText(this.stepIds[this.loadProgress]));
            }

            this.pageDirty = true;
            Dialog.scroll(0);
            break;
         }

         // Up keys (0 and 1) scroll back at any time.
         if (this.lastKey != 0 && this.lastKey != 1) {
            break;
         }

         this.pageDirty = true;
         Dialog.scroll(-1);
         break;
      case 9:
      case 13:
         // End screens accept fire only after 2000 ms. A loss reloads the save to restore
         // counters[7], the closing wipe then reloads the level, and only a win drops the old
         // images.
         if (this.endTimer > 2000 && this.lastKey == 8) {
            if (this.gameState == 13) {
               this.loadSave();
            }

            this.nextState = 3;
            this.wipeKind = 0;
            this.loadOnEnter = this.gameState == 9;
         }
         break;
      case 12:
         // The result dialog scrolls forward on fire or down keys and back on up keys.
         if (this.lastKey != 4 && this.lastKey != 8 && this.lastKey != 5) {
            if (this.lastKey != 0 && this.lastKey != 1) {
               break;
            }

            Dialog.scroll(-1);
            break;
         }

         Dialog.scroll(1);
         break;
      case 15:
         // Fire starts the final fade; further presses are ignored.
         if (this.lastKey == 8 && this.loadProgress == 0) {
            this.loadProgress = 1;
         }
         break;
      default:
         break;
      }

      // The press is consumed and a new one may be recorded.
      this.keyPending = false;
      this.acceptKeys = true;
   }

   private void updateWorld(int delta) {
      // Two clocks run here: delta is the capped game step used for movement and countdowns, while
      // elapsed is real time feeding the 500 ms environmental and visibility checks.
      long elapsed = System.currentTimeMillis() - this.lastTickMillis;
      this.lastTickMillis = System.currentTimeMillis();
      this.tickAccum = (int) (this.tickAccum + elapsed);
      this.sightAccum = (int) (this.sightAccum + elapsed);
      this.totalMillis += elapsed;
      int[] hero = this.entities[1];

      heroState:
      switch (hero[0] & 0xff0000) {
      case 0:
         break;
      // 0x50000 is set by the fire action. While the countdown runs, the hero waits.
      // Afterwards a shot starts: the countdown becomes tierStats[weapon][1], combo grows by the
      // same amount, and cooldown lasts 500 more. Once combo passes tierStats[weapon][3], shots at
      // units miss half the time.
      case 0x50000: {
         // Tier index from the high half of [4].
         int weapon = (hero[4] & ~0xffff) >> 16;
         if ((hero[8] & ~0xffff) > 0) {
            this.addTimers(1, delta, 2);
            if (weapon != 2 && (hero[8] & ~0xffff) == 0) {
               this.resetHeroFlags();
            }
            break;
         }

         hero[8] &= 0xffff;
         hero[8] |= this.tierStats[weapon][1] << 16;
         this.combo += this.tierStats[weapon][1];
         this.cooldown = this.tierStats[weapon][1] + 500;
         // A shot at a target either damages it or, on a miss, sends a shot effect to a tile one
         // off the target on each axis, picked at random.
         if (this.targetEntity != 0) {
            boolean hit = true;
            if (this.combo > this.tierStats[weapon][3] && (this.entities[this.targetEntity][0] & 0xff) < 9 && (this.world.nextRandom() & 1) == 0) {
               hit = false;
            }

            if (hit) {
               this.damageEntity(1, this.targetEntity, this.tierStats[weapon][2], false);
               break;
            }

            int missX = (this.entities[this.targetEntity][1] >> 13) - 1 + (this.world.nextRandom() & 2);
            int missY = (this.entities[this.targetEntity][2] >> 13) - 1 + (this.world.nextRandom() & 2);
            int fromX = hero[1] >> 13;
            int fromY = hero[2] >> 13;
            this.world.fireShot(missX, missY, fromX, fromY);
            break;
         }

         int heroX = hero[1] >> 13;
         int heroY = hero[2] >> 13;
         int direction = hero[3] & 0xf;
         int offsetIndex = direction << 1;
         int aimX = heroX + neighborOffsets[0][offsetIndex];
         int aimY = heroY + neighborOffsets[0][offsetIndex + 1];
         // With no target, the shot goes at the tile ahead, taken from neighborOffsets row 0. Tier
         // 0 fires once. Tier 2 fires at both sides and the centre. Other tiers fire
         // three shots near the hero using row 1 and skip the centre.
         switch (hero[4] & ~0xffff) {
         case 0:
            break;
         case 0x20000:
            this.world.fireShot(aimX - 1, aimY, heroX, heroY);
            this.world.fireShot(aimX + 1, aimY, heroX, heroY);
            break;
         default: {
            int closeX = heroX + neighborOffsets[1][offsetIndex];
            int closeY = heroY + neighborOffsets[1][offsetIndex + 1];
            this.world.fireShot(closeX, closeY, heroX, heroY);
            this.world.fireShot(closeX + 1, closeY, heroX, heroY);
            this.world.fireShot(closeX, closeY + 1, heroX, heroY);
            break heroState;
         }
         }

         this.world.fireShot(aimX, aimY, heroX, heroY);
         break;
      }
      // 0x90000: entering a new cell runs that region's script once, clears the region,
      // and drops the region tag from objects that held it. A type 26 occupant heals 25 up to the
      // maximum and is removed only when healing happened. A type 28 occupant, with hasItem set,
      // starts the 10000 ms meter and is remembered.
      case 0x90000: {
         int oldCell = hero[5] & 0xffff;
         int newCell;
         // moveEntity returns the new cell; only a change of cell triggers region scripts and
         // pickups, so standing in one cell does not repeat them.
         if ((newCell = this.moveEntity(1, this.unitStats[0][1], delta)) != oldCell) {
            int region;
            if (!this.arcadeMode && (region = this.world.cellKind(newCell)) != 0) {
               this.runScript(region);
               int clearedRegion = this.world.cellKind(newCell);
               this.world.clearRegion(newCell);
               int regionKey = clearedRegion << 16;

               for (int slot = 2; slot < 300; ++slot) {
                  int[] other;
                  int type;
                  if ((other = this.entities[slot]) != null
                        && ((type = other[0] & 0xff) == 14 || type == 13 || type == 18 || type == 1)
                        && (other[4] & ~0xffff) == regionKey) {
                     other[4] &= 0xffff;
                  }
               }
            }

            // Every entity in the entered cell is checked, following the world's occupant chain.
            for (int occupant = this.world.occupantAt(newCell); occupant != 0; occupant = this.world.nextUnitAt(occupant)) {
               int type;
               if ((type = this.entities[occupant][0] & 0xff) == 26) {
                  int health;
                  if ((health = (hero[0] & 0xff00) >> 8) < this.unitStats[0][0]) {
                     health += 25;
                     if (health > this.unitStats[0][0]) {
                        health = this.unitStats[0][0];
                     }

                     hero[0] &= ~0xff00;
                     hero[0] |= health << 8;
                     this.flashColor = 1;
                     this.flashTimer = 300;
                     this.fullRedraw = true;
                     this.world.detachUnit(occupant);
                  }
               } else if (type == 28 && this.hasItem) {
                  this.hasItem = false;
                  this.meterValue = 10000;
                  this.targetX = this.entities[occupant][1] >> 13;
                  this.targetY = this.entities[occupant][2] >> 13;
                  this.targetSlot = occupant;
                  this.fullRedraw = true;
               }
            }
         }

         // Moving counts the hero's timers both up and down (mode 3).
         this.addTimers(1, delta, 3);
         break;
      }
      default:
         // Every other hero state only counts down.
         this.addTimers(1, delta, 2);
         break;
      }

      // Combo resets once no shot has been fired for the reload time plus 500 ms.
      this.cooldown -= delta;
      if (this.cooldown < 0) {
         this.cooldown = 0;
         this.combo = 0;
      }

      // Every 500 ms of real time, a hero on a threat cell takes 5 points and the meter drains by
      // the real time passed. When it empties, the arcade ends and a higher score is saved;
      // otherwise the remembered entity is removed and its area alerted.
      if (this.tickAccum > 500) {
         if (this.world.threatLevel(hero[5] & 0xffff) > 0) {
            this.damageEntity(0, 1, 5, true);
         }

         if (this.meterValue > 0) {
            this.meterValue -= this.tickAccum;
            if (this.meterValue <= 0) {
               this.meterValue = 0;
               if (this.arcadeMode) {
                  this.abortLevel();
                  this.nextState = 12;
                  if (this.score > this.bestScore) {
                     this.bestScore = this.score;
                     this.writeBest();
                  }
               } else {
                  this.world.detachUnit(this.targetSlot);
                  this.world.alertArea(this.targetX, this.targetY, 3);
               }
            }
         }
      }

      // Each step re-elects the hero's target: targetDist starts at the maximum and each chosen
      // candidate lowers it, so the nearest one in view wins.
      boolean targetFound = false;
      this.targetDist = Integer.MAX_VALUE;
      boolean refreshSight = false;
      if (this.sightAccum > 500) {
         this.nearbyCount = 0;
         refreshSight = true;
      }

      // Unit states live in bits 16-23 of [0], from 0x20000 through 0x110000.
      for (int index = 0; index < this.unitSlots.length; ++index) {
         if (this.unitSlots[index] != 0) {
            int[] unit = this.entities[this.unitSlots[index]];
            boolean respawned = false;
            int state = unit[0] & 0xff0000;
            int type = unit[0] & 0xff;
            // dist is in fixed-point map units, 8192 per tile.
            int dist = this.distanceApprox(hero[1] - unit[1], hero[2] - unit[2]);
            int targetId = (unit[9] & ~0xffff) >> 16;
            switch (state) {
            case 0x20000:
               // Standing units with a route (bits 16-27 of [5]) start following it.
               if ((unit[5] & 0xfff0000) != 0) {
                  unit[0] &= ~0xff0000;
                  unit[0] |= 0x30000;
               }

               if (this.updateEntity(this.unitSlots[index], dist, true)) {
                  targetFound = true;
               }

               this.addTimers(this.unitSlots[index], delta, 2);
               break;
            case 0x30000: {
               int route;
               if ((route = unit[5] & 0xfff0000) != 0) {
                  // A spawnTable row gives the rectangle and the next route; reaching a rectangle
                  // switches to its next route, and the last one sends the unit to a random point
                  // inside it with a wait of 4000 ms plus a random part (state 0x90000).
                  int routeIndex = route >> 16;
                  if (this.moveAndCheck(this.unitSlots[index], this.spawnTable[routeIndex][0], this.spawnTable[routeIndex][1], this.spawnTable[routeIndex][2], this.spawnTable[routeIndex][3], delta)) {
                     if (this.spawnTable[routeIndex][4] != 0) {
                        unit[5] &= 0xf000ffff;
                        unit[5] |= this.spawnTable[routeIndex][4] << 16;
                     } else {
                        unit[10] = 0;
                        // Tiles are packed into bits 0-7 and 8-15 of [10] with the wait in the
                        // high half, so each tile coordinate must fit in 8 bits.
                        int destX = this.spawnTable[routeIndex][0] + this.world.nextRandom() % this.spawnTable[routeIndex][2] >> 13;
                        int destY = this.spawnTable[routeIndex][1] + this.world.nextRandom() % this.spawnTable[routeIndex][3] >> 13;
                        int wait = 4000 + this.world.nextRandom() % 8000;
                        unit[10] |= destX << 0;
                        unit[10] |= destY << 8;
                        unit[10] |= wait << 16;
                        unit[0] &= ~0xff0000;
                        unit[0] |= 0x90000;
                     }
                  }

                  // Distance is taken again because the route step moved the unit.
                  dist = this.distanceApprox(hero[1] - unit[1], hero[2] - unit[2]);
                  if (this.updateEntity(this.unitSlots[index], dist, true)) {
                     targetFound = true;
                  }

                  this.addTimers(this.unitSlots[index], delta, 3);
               }
               break;
            }
            case 0x40000:
            case 0xe0000:
               // Chasing moves toward the target's tile as a one-tile rectangle; 0xe0000 keeps
               // chasing at any range, while 0x40000 gives up beyond column 2 plus 5000.
               if (targetId != 0) {
                  this.moveAndCheck(this.unitSlots[index], this.entities[targetId][1], this.entities[targetId][2], 8192, 8192, delta);
               }

               if (this.updateEntity(this.unitSlots[index], dist, true)) {
                  targetFound = true;
               }

               if (state != 0xe0000 && dist > this.unitStats[type][2] + 5000) {
                  unit[0] &= ~0xff0000;
                  unit[0] |= 0x20000;
                  if (type == 2) {
                     this.alarmed = false;
                  }
               }

               this.addTimers(this.unitSlots[index], delta, 3);
               break;
            case 0x50000:
            case 0x80000: {
               int timer = (unit[8] & ~0xffff) >> 16;
               // The type 7 unit strikes once on entering 0x50000, reloads, and drops its target
               // when that target has no health left; otherwise it waits in 0x80000.
               if (type == 7) {
                  if (state == 0x50000) {
                     this.damageEntity(this.unitSlots[index], targetId, this.unitStats[type][5], false);
                     unit[8] &= 0xffff;
                     unit[8] |= this.unitStats[type][4] << 16;
                     if ((this.entities[targetId][0] & 0xff00) == 0) {
                        unit[9] &= 0xffff;
                     } else {
                        unit[0] &= ~0xff0000;
                        unit[0] |= 0x80000;
                     }
                  }

                  this.updateEntity(this.unitSlots[index], dist, false);
                  this.addTimers(this.unitSlots[index], delta, 2);
                  break;
               }

               // When the reload ends: with a target, type 5 starts its throw (0xc0000) unless the
               // target is inactive, and other types fire again (0x50000); without a target the
               // unit stands.
               if (timer == 0) {
                  if (targetId != 0) {
                     unit[8] &= 0xffff;
                     unit[8] |= this.unitStats[type][4] << 16;
                     if (type == 5) {
                        if ((this.entities[targetId][0] & 0xff0000) == 0) {
                           unit[9] &= 0xffff;
                        } else {
                           unit[0] &= ~0xff0000;
                           unit[0] |= 0xc0000;
                           unit[10] = 0;
                           timer = this.unitStats[type][4];
                           unit[10] |= timer << 16;
                        }
                     } else {
                        unit[0] &= ~0xff0000;
                        unit[0] |= 0x50000;
                     }
                  } else {
                     unit[0] &= ~0xff0000;
                     unit[0] |= 0x20000;
                  }
               }

               if (dist > this.unitStats[type][2] + 5000) {
                  unit[0] &= ~0xff0000;
                  unit[0] |= 0x20000;
                  if (type == 2) {
                     this.alarmed = false;
                  }
               }

               // A shot resolves 250 ms into a reload. Odds depend on how many attackers see the
               // hero: with one, it hits when nextRandom() % 3 is below 2; with two, when the low
               // two bits are below 2; with none or more than two, when the remainder is 1. The
               // unit then chases (0x40000).
               if (state == 0x50000 && timer < this.unitStats[type][4] - 250) {
                  unit[0] &= ~0xff0000;
                  if (targetId != 0) {
                     boolean hit = false;
                     if (this.nearbyCount <= 2 && this.nearbyCount != 0) {
                        if (this.nearbyCount > 1) {
                           if ((this.world.nextRandom() & 3) < 2) {
                              hit = true;
                           }
                        } else if (this.nearbyCount > 0 && this.world.nextRandom() % 3 < 2) {
                           hit = true;
                        }
                     } else if (this.world.nextRandom() % 3 == 1) {
                        hit = true;
                     }

                     if (hit) {
                        this.damageEntity(this.unitSlots[index], targetId, this.unitStats[type][5], false);
                        if ((this.entities[targetId][0] & 0xff0000) == 0) {
                           unit[9] &= 0xffff;
                        }
                     } else {
                        // A miss sends a shot effect to a tile one off the hero on each axis.
                        int missX = (hero[1] >> 13) - 1 + (this.world.nextRandom() & 2);
                        int missY = (hero[2] >> 13) - 1 + (this.world.nextRandom() & 2);
                        int fromX = unit[1] >> 13;
                        int fromY = unit[2] >> 13;
                        this.world.fireShot(missX, missY, fromX, fromY);
                     }

                     unit[0] |= 0x40000;
                  } else {
                     unit[0] |= 0x20000;
                  }
               }

               // Sight reactions are off while firing (0x50000) so the shot can finish.
               if (this.updateEntity(this.unitSlots[index], dist, state != 0x50000)) {
                  targetFound = true;
               }

               this.addTimers(this.unitSlots[index], delta, 2);
               break;
            }
            // 0x60000: the unit slides opposite its facing at unit[6] until the
            // countdown ends. It then runs its death script if health is 0; otherwise type 5 goes
            // idle and the rest go to 0xe0000, with a fresh reload except for type 2.
            case 0x60000: {
               if (this.updateEntity(this.unitSlots[index], dist, false)) {
                  targetFound = true;
               }

               this.moveEntity(this.unitSlots[index], -unit[6], delta);
               if ((unit[8] & ~0xffff) <= 0) {
                  if ((unit[0] & 0xff00) >> 8 == 0) {
                     unit[0] &= ~0xff0000;
                     int script;
                     if ((script = unit[4] & 0xffff) != 0) {
                        this.runScript(script);
                     }
                  } else {
                     unit[0] &= ~0xff0000;
                     if (type != 5) {
                        unit[0] |= 0xe0000;
                     } else {
                        unit[0] |= 0x20000;
                     }

                     if (type != 2) {
                        unit[8] &= 0xffff;
                        unit[8] |= this.unitStats[type][4] << 16;
                     }
                  }
               }

               this.addTimers(this.unitSlots[index], delta, 2);
               break;
            }
            case 0x90000:
            case 0xa0000:
            case 0xb0000: {
               int destX = unit[10] & 0xff;
               int destY = (unit[10] & 0xff00) >> 8;
               // remaining is the walk time left, kept in the high half of [10].
               int remaining = (unit[10] & ~0xffff) >> 16;
               // 0xb0000 moves twice as fast. Each time its time runs out, it picks a new
               // random tile for 500 ms and takes 1 environmental point.
               int unitDelta = delta;
               if (state == 0xb0000) {
                  unitDelta <<= 1;
               }

               // On reaching the destination, type 5 resumes chasing; others stand when the time
               // is up and start 0xc0000 otherwise.
               int left = remaining - unitDelta;
               if (this.moveAndCheck(this.unitSlots[index], destX << 13, destY << 13, 8192, 8192, unitDelta)) {
                  unit[0] &= ~0xff0000;
                  if (type == 5) {
                     unit[0] |= 0xe0000;
                  } else if (left <= 0) {
                     unit[0] |= 0x20000;
                  } else {
                     unit[0] |= 0xc0000;
                  }
               }

               if (left <= 0) {
                  if (state == 0xb0000) {
                     unit[10] = 0;
                     int fleeX = this.world.nextRandom() % this.world.mapCols;
                     int fleeY = this.world.nextRandom() % this.world.mapRows;
                     left = 500;
                     unit[10] |= fleeX << 0;
                     unit[10] |= fleeY << 8;
                     unit[10] |= 500 << 16;
                     this.damageEntity(0, this.unitSlots[index], 1, true);
                     respawned = true;
                  } else {
                     unit[0] &= ~0xff0000;
                     if (type == 5) {
                        unit[0] |= 0xe0000;
                     } else {
                        unit[0] |= 0x20000;
                     }
                  }
               }

               unit[10] &= 0xffff;
               unit[10] |= left << 16;
               // Only a walking unit (0x90000) reacts to the hero; detouring and fleeing units do
               // not.
               if (this.updateEntity(this.unitSlots[index], dist, state == 0x90000)) {
                  targetFound = true;
               }

               this.addTimers(this.unitSlots[index], unitDelta, 3);
               break;
            }
            case 0xc0000: {
               boolean beforeHalf = false;
               int timeLeft = (unit[10] & ~0xffff) >> 16;
               // beforeHalf records whether the halfway mark of the throw falls inside this step,
               // so the projectile spawns exactly once.
               if (type == 5 && timeLeft > this.unitStats[type][4] >> 1) {
                  beforeHalf = true;
               }

               int next = timeLeft - delta;
               if (beforeHalf && type == 5 && next < this.unitStats[type][4] >> 1) {
                  // throws a projectile toward the hero halfway through the attack
                  int shot = this.spawnEntity(42, 0, unit[1] >> 13, unit[2] >> 13);
                  int dx;
                  // The offset to the hero is clamped to column 3 on each axis, scaled to a speed
                  // of up to 100 plus random jitter, then multiplied by 26/100 per ms: an offset
                  // of 20000 with column 3 at 30000 gives -66, then -17.
                  if (Math.abs(dx = this.entities[shot][1] - hero[1]) > this.unitStats[type][3]) {
                     if (dx > 0) {
                        dx = this.unitStats[type][3];
                     } else {
                        dx = -this.unitStats[type][3];
                     }
                  }

                  int dy;
                  if (Math.abs(dy = this.entities[shot][2] - hero[2]) > this.unitStats[type][3]) {
                     if (dy > 0) {
                        dy = this.unitStats[type][3];
                     } else {
                        dy = -this.unitStats[type][3];
                     }
                  }

                  int speedX = -100 * dx / this.unitStats[type][3];
                  int speedY = -100 * dy / this.unitStats[type][3];
                  int jitterX = speedX + (-15 + this.world.nextRandom() % 30);
                  int jitterY = speedY + (-15 + this.world.nextRandom() % 30);
                  this.entities[shot][6] = jitterX * 26 / 100;
                  this.entities[shot][7] = jitterY * 26 / 100;
                  // Life is the approximate distance divided by 26 plus 157 ms, stored both in the
                  // life bits of [0] and in [4].
                  int lifetime = this.distanceApprox(dx, dy) / 26 + 157;
                  this.entities[shot][0] &= 0xff;
                  this.entities[shot][0] |= lifetime << 8;
                  this.entities[shot][4] = lifetime;
               }

               // When the throw ends, type 5 backs away (0x100000) and other types stand.
               if (next <= 0) {
                  next = 0;
                  unit[0] &= ~0xff0000;
                  if (type == 5) {
                     unit[0] |= 0x100000;
                  } else {
                     unit[0] |= 0x20000;
                  }
               }

               unit[10] &= 0xffff;
               unit[10] |= next << 16;
               if (this.updateEntity(this.unitSlots[index], dist, true)) {
                  targetFound = true;
               }

               this.addTimers(this.unitSlots[index], delta, 2);
               break;
            }
            case 0xd0000:
               // The type 7 unit follows the hero's tile.
               this.moveAndCheck(this.unitSlots[index], hero[1], hero[2], 8192, 8192, delta);
               this.updateEntity(this.unitSlots[index], dist, false);
               this.addTimers(this.unitSlots[index], delta, 3);
               break;
            // 0x100000 picks a tile 5 tiles away from its target on each axis and walks
            // there for 2000 ms (0xa0000).
            case 0x100000:
               if (targetId != 0) {
                  int stepX = 0;
                  int stepY = 0;
                  if (unit[1] < this.entities[targetId][1]) {
                     stepX = -5;
                  } else if (unit[1] > this.entities[targetId][1]) {
                     stepX = 5;
                  }

                  if (unit[2] < this.entities[targetId][2]) {
                     stepY = -5;
                  } else if (unit[2] > this.entities[targetId][2]) {
                     stepY = 5;
                  }

                  unit[10] = 0;
                  int tileX = unit[1] >> 13;
                  int tileY = unit[2] >> 13;
                  int fleeX = tileX + stepX;
                  int fleeY = tileY + stepY;
                  unit[10] |= fleeX << 0;
                  unit[10] |= fleeY << 8;
                  unit[10] |= 2000 << 16;
                  unit[0] &= ~0xff0000;
                  unit[0] |= 0xa0000;
               }

               if (this.updateEntity(this.unitSlots[index], dist, false)) {
                  targetFound = true;
               }

               this.addTimers(this.unitSlots[index], delta, 3);
               break;
            case 0x110000: {
               // Waits for its countdown, then goes inactive and runs its script.
               if ((unit[8] & ~0xffff) >> 16 == 0) {
                  unit[0] &= ~0xff0000;
                  int script;
                  if ((script = unit[4] & 0xffff) != 0) {
                     this.runScript(script);
                  }
               }

               this.addTimers(this.unitSlots[index], delta, 2);
               break;
            }
            default:
               break;
            }

            // Every 500 ms an active unit on a threat cell flees to a random map tile for 500 ms
            // (0xb0000) and takes 5 points, unless the fleeing branch above already charged it 1
            // this step.
            if (this.tickAccum > 500 && state != 0 && this.world.threatLevel(unit[5] & 0xffff) > 0) {
               unit[0] &= ~0xff0000;
               unit[0] |= 0xb0000;
               unit[10] = 0;
               int fleeX = this.world.nextRandom() % this.world.mapCols;
               int fleeY = this.world.nextRandom() % this.world.mapRows;
               unit[10] |= fleeX << 0;
               unit[10] |= fleeY << 8;
               unit[10] |= 500 << 16;
               if (!respawned) {
                  this.damageEntity(0, this.unitSlots[index], 5, true);
               }
            }

            // Every 500 ms the visibility flag (bit 28 of [5]) is recomputed: set when the unit is
            // within sightRange with a clear line to the hero. Inactive units and units in
            // 0x110000 are always flagged.
            if (refreshSight) {
               unit[5] &= 0xfffffff;
               if (state != 0 && state != 0x110000) {
                  if (dist < this.sightRange && this.hasLineOfSight(this.unitSlots[index])) {
                     unit[5] |= 0x10000000;
                     if (state == 0x50000 || state == 0x80000) {
                        ++this.nearbyCount;
                     }
                  }
               } else {
                  unit[5] |= 0x10000000;
               }
            }
         }
      }

      // Effects in slots 300-309: life counts down in bits 8 and up of [0]; at 0 the effect leaves
      // its cell and its row is freed after its type-specific step.
      for (int slot = 300; slot < this.entities.length; ++slot) {
         int[] effect;
         if ((effect = this.entities[slot]) != null) {
            int life = (effect[0] & ~0xff) >> 8;
            int remaining = life - delta;
            if (remaining <= 0) {
               this.world.detachUnit(slot);
            } else {
               effect[0] &= 0xff;
               effect[0] |= remaining << 8;
            }

            // A type 42 projectile moves by its speed times delta on each axis separately, an axis
            // stopping at a blocked cell, and alerts its tile with radius 0 when its life runs
            // out.
            if ((effect[0] & 0xff) == 42) {
               if (remaining <= 0) {
                  this.world.alertArea(effect[1] >> 13, this.entities[slot][2] >> 13, 0);
               } else {
                  // It leaves its cell before moving and is registered again afterwards.
                  this.world.detachUnit(slot);
                  int moveX = effect[6] * delta;
                  int moveY = effect[7] * delta;
                  int cellX = (effect[2] >> 13) * this.world.mapCols + (effect[1] + moveX >> 13);
                  if (!this.world.isBlocked(cellX)) {
                     effect[1] += moveX;
                  }

                  int cellY = (effect[2] + moveY >> 13) * this.world.mapCols + (effect[1] >> 13);
                  if (!this.world.isBlocked(cellY)) {
                     effect[2] += moveY;
                  }

                  this.world.reserveCell(slot);
               }
            }

            if (remaining <= 0) {
               this.entities[slot] = null;
            }
         }
      }

      // Targetable objects get the same visibility refresh and hero targeting, limited to the
      // current tier's range in column 0.
      for (int index = 0; index < this.slotCount; ++index) {
         int[] item;
         if (((item = this.entities[this.targetableSlots[index]])[0] & 0xff0000) != 0) {
            int dist = this.distanceApprox(hero[1] - item[1], hero[2] - item[2]);
            if (refreshSight) {
               item[5] &= 0xfffffff;
               if (dist < this.sightRange && this.hasLineOfSight(this.targetableSlots[index])) {
                  item[5] |= 0x10000000;
               }
            }

            if ((item[5] & 0xf0000000) == 0x10000000 && dist < this.tierStats[(hero[4] & ~0xffff) >> 16][0] && this.tryAttack(this.targetableSlots[index], dist)) {
               targetFound = true;
               this.targetDist = dist;
            }

            // Objects on threat cells take 5 points every 500 ms.
            if (this.tickAccum > 500 && this.world.threatLevel(item[5] & 0xffff) > 0) {
               this.damageEntity(0, this.targetableSlots[index], 5, true);
            }
         }
      }

      // Arcade spawners, each at the same index as the unit it maintains.
      if (this.arcadeMode) {
         for (int index = 0; index < this.spawnerSlots.length; ++index) {
            if (this.spawnerSlots[index] != 0) {
               int[] spawner = this.entities[this.spawnerSlots[index]];
               switch (spawner[0] & 0xff) {
               case 38: {
                  boolean empty = false;
                  boolean dead = false;
                  // A type 38 spawner respawns its unit when the slot is empty or its unit is
                  // inactive, its countdown has run out and the hero is over 64000 away, about 7.8
                  // tiles.
                  if (this.entities[this.unitSlots[index]] == null) {
                     empty = true;
                  } else if ((this.entities[this.unitSlots[index]][0] & 0xff0000) == 0) {
                     empty = true;
                     dead = true;
                  }

                  if (empty) {
                     int countdown;
                     if ((countdown = (spawner[4] & 0xffff) - delta) < 0
                           && this.distanceApprox(hero[1] - spawner[1], hero[2] - spawner[2]) > 64000) {
                        if (dead) {
                           this.world.detachUnit(this.unitSlots[index]);
                           this.entities[this.unitSlots[index]] = null;
                           this.unitSlots[index] = 0;
                        }

                        // The respawn delay in the high half of [4] shortens by 1000 each time
                        // while it is above 1000.
                        if ((countdown = (spawner[4] & ~0xffff) >> 16) > 1000) {
                           countdown -= 1000;
                           spawner[4] &= 0xffff;
                           spawner[4] |= countdown << 16;
                        }

                        // The unit type comes from bits 8-15 of the spawner's [0], and a route
                        // from bits 24 and up goes into the new unit's route bits.
                        int unitType = (spawner[0] & 0xff00) >> 8;
                        int bonus = (spawner[0] & ~0xffffff) >> 24;
                        int spawned = this.spawnEntity(unitType, index, spawner[1] >> 13, spawner[2] >> 13);
                        if (unitType == 3) {
                           this.world.setSprite(spawned, 16, 0, false);
                        } else if (unitType == 4) {
                           this.world.setSprite(spawned, 6, 0, false);
                        }

                        this.entities[spawned][5] |= bonus << 16;
                     }

                     // A countdown that ran out while the hero was near waits at 0.
                     spawner[4] &= ~0xffff;
                     spawner[4] |= Math.max(countdown, 0);
                  }
                  break;
               }
               case 39: {
                  boolean hasPickup = false;

                  // A type 39 spawner makes a type 26 pickup on its cell once none is there and
                  // its countdown is spent; its delay then grows by 1000 and becomes the next
                  // countdown.
                  for (int occupant = this.world.occupantAt(spawner[5] & 0xffff); occupant != 0; occupant = this.world.nextUnitAt(occupant)) {
                     if ((this.entities[occupant][0] & 0xff) == 26) {
                        hasPickup = true;
                        break;
                     }
                  }

                  if (!hasPickup) {
                     int countdown;
                     if ((countdown = (spawner[4] & 0xffff) - delta) < 0) {
                        int pickup = this.spawnEntity(26, 0, spawner[1] >> 13, spawner[2] >> 13);
                        this.world.setSprite(pickup, 10, 3, false);
                        countdown = ((spawner[4] & ~0xffff) >> 16) + 1000;
                        spawner[4] &= 0xffff;
                        spawner[4] |= countdown << 16;
                     }

                     spawner[4] &= ~0xffff;
                     spawner[4] |= countdown;
                  }
                  break;
               }
               default:
                  break;
               }
            }
         }
      }

      if (!targetFound) {
         this.targetEntity = 0;
         this.targetDist = Integer.MAX_VALUE;
      }

      // The accumulators reset only after every check in this step has seen them above 500.
      if (this.tickAccum > 500) {
         this.tickAccum = 0;
      }

      if (this.sightAccum > 500) {
         this.sightAccum = 0;
      }
   }

   /**
    * Tables are signed bytes scaled on read. Unit rows 0-8 have 8 columns: column 4 is multiplied
    * by 100, and columns 2 and 3 by 1000. In the arcade, column 1, the speed, gets 2 added for rows
    * 2-8. Object rows 9-42 have 5 raw columns. For tiers, column 0 is multiplied by 1000 and
    * columns 1 and 3 by 100. A read error leaves the remaining entries as they were.
    */
   private void loadTables() {
      try {
         DataInputStream stream = Resources.openStream(101);

         int row;
         for (row = 0; row < 9; ++row) {
            this.unitStats[row] = new int[8];

            for (int column = 0; column < 8; ++column) {
               this.unitStats[row][column] = stream.readByte();
               if (column == 4) {
                  this.unitStats[row][column] *= 100;
               } else if (column == 2 || column == 3) {
                  this.unitStats[row][column] *= 1000;
               }

               if (this.arcadeMode && row > 1 && column == 1) {
                  this.unitStats[row][column] += 2;
               }
            }
         }

         stream.close();
         DataInputStream objectStream = Resources.openStream(102);

         for (; row < 43; ++row) {
            this.unitStats[row] = new int[5];

            for (int column = 0; column < 5; ++column) {
               this.unitStats[row][column] = objectStream.readByte();
            }
         }

         objectStream.close();
         DataInputStream tierStream = Resources.openStream(103);

         for (int tier = 0; tier < 3; ++tier) {
            for (int column = 0; column < 6; ++column) {
               this.tierStats[tier][column] = tierStream.readByte();
               if (column != 1 && column != 3) {
                  if (column == 0) {
                     this.tierStats[tier][column] *= 1000;
                  }
               } else {
                  this.tierStats[tier][column] *= 100;
               }
            }
         }

         tierStream.close();
      } catch (Exception e) {
      }
   }

   /**
    * Approximates Euclidean length as the larger component plus half the smaller: (3, 4) gives 4 +
    * 1 = 5, exact, while (10, 10) gives 15 against 14.1; results run up to about 12 percent long.
    */
   private int distanceApprox(int dx, int dy) {
      int absX = Math.abs(dx);
      int absY = Math.abs(dy);
      return Math.max(absX, absY) + (Math.min(absX, absY) >> 1);
   }

   /**
    * Whether (toX, toY) lies in the region a facing covers, with facings as in moveEntity: 0, 2, 4
    * and 6 are quadrants (4 as the default) and 1, 3, 5 and 7 are 90-degree cones around the axes;
    * borders count on both sides.
    */
   private boolean isInSector(int fromX, int fromY, int direction, int toX, int toY) {
      int dx = toX - fromX;
      int dy = toY - fromY;
      int absX = Math.abs(dx);
      int absY = Math.abs(dy);
      switch (direction) {
      case 0:
         return dy >= 0 && dx >= 0;
      case 1:
         return dy >= 0 && absY >= absX;
      case 2:
         return dy >= 0 && dx <= 0;
      case 3:
         return dx <= 0 && absX >= absY;
      case 5:
         return dy <= 0 && absY >= absX;
      case 6:
         return dy <= 0 && dx >= 0;
      case 7:
         return dx >= 0 && absX >= absY;
      default:
         return dy <= 0 && dx <= 0;
      }
   }

   /**
    * Union of the two neighbouring facings, which for every facing is a 180-degree field centred
    * on it: for facing 1, quadrants 0 and 2 make the whole half-plane of larger y.
    */
   private boolean isInSectorPair(int fromX, int fromY, int direction, int toX, int toY) {
      return this.isInSector(fromX, fromY, direction - 1 & 7, toX, toY) | this.isInSector(fromX, fromY, direction + 1 & 7, toX, toY);
   }

   private int runScript(int id) {
      int[] script;
      // Element 0 picks the action; the return value is that type, which runScriptQueue uses to
      // pause on dialogs (type 0).
      switch ((script = this.scripts[id])[0]) {
      case 0:
         this.nextState = 5;
         // Type 0 opens a dialog whose remaining elements are pairs of speaker code and text id.
         this.stepIds = new int[script.length - 1];

         for (int index = 1; index < script.length; ++index) {
            this.stepIds[index - 1] = script[index];
         }

         this.loadProgress = 1;
         break;
      case 1: {
         // Type 1 sends the listed units (indices into unitSlots) along route script[1].
         int route = script[1];

         for (int index = 2; index < script.length; ++index) {
            int[] unit = this.entities[this.unitSlots[script[index]]];
            unit[5] &= 0xf000ffff;
            unit[5] |= route << 16;
            unit[0] &= ~0xff0000;
            unit[0] |= 0x30000;
         }
         break;
      }
      case 2:
         // Type 2 starts a new queue of script ids.
         this.scriptQueue = new int[20];

         for (int index = 1; index < script.length; ++index) {
            this.scriptQueue[index - 1] = script[index];
         }

         this.scriptIndex = 0;
         this.runScriptQueue();
         break;
      case 3:
         // Type 3 with 0 counts a success; when the tally reaches counters[0], progress advances
         // and is saved, and the win screen follows with old images dropped. With 1 it counts a
         // failure toward counters[1], ending in the loss screen; with 2 it gives the item.
         if (script[1] == 0) {
            this.nextState = 2;
            ++this.counters[5];
            if (this.counters[5] == this.counters[0]) {
               ++this.counters[7];
               this.counters[8] = -1;
               this.writeSave();
               this.nextState = 9;
               this.wipeKind = 0;
               this.loadOnEnter = true;
            }
            break;
         }

         if (script[1] == 1) {
            this.nextState = 2;
            ++this.counters[6];
            if (this.counters[6] == this.counters[1]) {
               this.nextState = 13;
               this.wipeKind = 0;
               this.loadOnEnter = false;
            }
            break;
         }

         if (script[1] == 2) {
            this.hasItem = true;
         }
         break;
      case 4:
         // Type 4 opens a door at the two given arguments.
         this.world.openDoor(script[1], script[2]);
         break;
      case 5: {
         int occupant;
         // Type 5 removes the entity at tile (script[1], script[2]), if any.
         if ((occupant = this.world.occupantAt(script[2] * this.world.mapCols + script[1])) != 0) {
            this.world.detachUnit(occupant);
         }
         break;
      }
      case 6:
         // Type 6 sets the objective unit from objectiveUnits.
         this.world.objectiveUnit = this.objectiveUnits[script[1]];
         break;
      case 7:
         // Type 7 gives the hero weapon script[1] in both halves of [4] and clears its reload
         // countdown.
         this.entities[1][4] = 0;
         this.entities[1][4] |= script[1];
         this.entities[1][4] |= script[1] << 16;
         this.entities[1][8] &= 0xffff;
         this.resetHeroFlags();
         this.fullRedraw = true;
         break;
      default:
         break;
      }

      return script[0];
   }

   private void runScriptQueue() {
      // Runs ids until the end of the queue or a 0 entry, which deactivates it; a dialog stops it
      // at the current index, and handleKeyAction moves past it when the dialog ends.
      while (this.scriptIndex < this.scriptQueue.length) {
         if (this.scriptQueue[this.scriptIndex] == 0) {
            this.scriptIndex = -1;
            return;
         }

         if (this.runScript(this.scriptQueue[this.scriptIndex]) == 0) {
            return;
         }

         ++this.scriptIndex;
      }
   }

   private boolean tryAttack(int id, int dist) {
      int[] unit;
      int type;
      // Units qualify only while targeting the hero (high half of [9] is 1); object types 37 and
      // 32 never do.
      if ((type = ((unit = this.entities[id])[0] & 0xff) >> 0) < 9) {
         if ((unit[9] & ~0xffff) >> 16 != 1) {
            return false;
         }
      } else if (type == 37 || type == 32) {
         return false;
      }

      boolean visible = false;
      // Closer than 12000 the hero sees a 180-degree field around its facing; farther away, only
      // its 90-degree sector.
      if (dist < 12000) {
         if (this.isInSectorPair(this.entities[1][1], this.entities[1][2], this.entities[1][3] & 0xf, unit[1], unit[2])) {
            visible = true;
         }
      } else if (this.isInSector(this.entities[1][1], this.entities[1][2], this.entities[1][3] & 0xf, unit[1], unit[2])) {
         visible = true;
      }

      boolean chosen = false;
      if (visible) {
         this.threatLevel = 1;
         // A candidate no farther than the current best replaces it, so the nearest in view wins
         // and ties go to the later one.
         if (dist <= this.targetDist) {
            int state;
            // A unit with unitStats column 7 set, not facing the hero and in a calm state, sets
            // threatLevel 2. damageEntity then turns the hero's hit into 500 damage, more than the
            // 8-bit health can hold.
            if (type < 9 && this.unitStats[type][7] == 1 && !this.isInSectorPair(unit[1], unit[2], unit[3] & 0xf, this.entities[1][1], this.entities[1][2])
                  && ((state = unit[0] & 0xff0000) == 0x20000 || state == 0xa0000 || state == 0x90000 || state == 0x30000 || state == 0xc0000)) {
               this.threatLevel = 2;
            }

            this.targetEntity = id;
            this.targetDist = dist;
            chosen = true;
         }
      }

      // The type 7 unit in allySlot is sent at types 3-5 when its countdown is 0, either as the
      // only one nearby or when several are and this one was not chosen.
      if ((this.nearbyCount == 1 || this.nearbyCount > 1 && !chosen) && this.allySlot != 0 && (type == 3 || type == 4 || type == 5) && (this.entities[this.allySlot][8] & ~0xffff) == 0) {
         this.entities[this.allySlot][9] &= 0xffff;
         this.entities[this.allySlot][9] |= id << 16;
      }

      return chosen;
   }

   private int moveEntity(int id, int speed, int delta) {
      int[] entity = this.entities[id];
      int moveX = 0;
      int moveY = 0;
      int direction = entity[3] & 0xf;
      // Entities stay 2048 units (a quarter tile) away from the map edges.
      int maxX = (this.world.mapCols << 13) - 2048;
      int maxY = (this.world.mapRows << 13) - 2048;
      // Speed is scaled by 46347/65536, about 0.71, for facings 2 and 6 only.
      if (direction == 6 || direction == 2) {
         speed = speed * 46347 >> 16;
      }

      int step;
      // A negative speed walks backwards: the facing turns by 4 and the step becomes positive;
      // knockback relies on this.
      if ((step = speed * delta) < 0) {
         direction += 4;
         direction &= 7;
         step = -step;
      }

      // Cases 0, 2, 4 and 6 fall through into the next case, so they move on both axes; each axis
      // is dropped when it would cross the edge margin.
      switch (direction) {
      case 0:
         if (entity[1] + step < maxX) {
            moveX = step;
         }
      case 1:
         if (entity[2] + step < maxY) {
            moveY = step;
         }
         break;
      case 2:
         if (entity[2] + step < maxY) {
            moveY = step;
         }
      case 3:
         if (entity[1] - step > 2048) {
            moveX = -step;
         }
         break;
      case 4:
         if (entity[1] - step > 2048) {
            moveX = -step;
         }
      case 5:
         if (entity[2] - step > 2048) {
            moveY = -step;
         }
         break;
      case 6:
         if (entity[2] - step > 2048) {
            moveY = -step;
         }
      case 7:
         if (entity[1] + step < maxX) {
            moveX = step;
         }
         break;
      default:
         break;
      }

      // The entity leaves its cell before the move; reserveCell below registers the final one.
      this.world.detachUnit(id);
      // X and Y are tried separately so a blocked axis does not stop the other. Only the hero and
      // 0xb0000 units enter threat cells; others take a detour.
      int cellX = (entity[2] >> 13) * this.world.mapCols + (entity[1] + moveX >> 13);
      if (!this.world.isBlocked(cellX)) {
         if (id == 1) {
            entity[1] += moveX;
         } else if (this.world.threatLevel(cellX) == 0) {
            entity[1] += moveX;
         } else if ((entity[0] & 0xff0000) == 0xb0000) {
            entity[1] += moveX;
         } else {
            this.takeDetour(entity, entity[1], entity[2]);
         }
      }

      int cellY = (entity[2] + moveY >> 13) * this.world.mapCols + (entity[1] >> 13);
      if (!this.world.isBlocked(cellY)) {
         if (id == 1) {
            entity[2] += moveY;
         } else if (this.world.threatLevel(cellY) == 0) {
            entity[2] += moveY;
         } else if ((entity[0] & 0xff0000) == 0xb0000) {
            entity[2] += moveY;
         } else {
            this.takeDetour(entity, entity[1], entity[2]);
         }
      }

      int posX;
      int tileX = (posX = entity[1]) >> 13;
      // Keeps an entity at least 2730 units (a third of a tile) into its tile when the cell to its
      // left is blocked or it is in the map's first column.
      if ((posX & 0x1fff) < 2730 && (tileX == 0 || this.world.isBlocked(cellY - 1))) {
         entity[1] = (tileX << 13) + 2730;
      }

      int cell = this.world.reserveCell(id);
      // The low half of [5] gets the new cell; route and visibility bits are kept.
      entity[5] &= ~0xffff;
      entity[5] |= cell;
      return cell;
   }

   private boolean moveAndCheck(int id, int x, int y, int width, int height, int delta) {
      int[] entity = this.entities[id];
      int dirX = 0;
      int dirY = 0;
      boolean insideX = false;
      boolean insideY = false;
      int direction = 0;
      int type = entity[0] & 0xff;
      int speed = this.unitStats[type][1];
      int oldX = entity[1];
      int oldY = entity[2];
      // Per axis, the entity is inside when it is from x up to just before x + width; otherwise
      // the sign gives the way to move.
      if (entity[1] > x) {
         if (entity[1] < x + width) {
            insideX = true;
         } else {
            dirX = -1;
         }
      } else if (entity[1] < x) {
         if (entity[1] > x + width) {
            insideX = true;
         } else {
            dirX = 1;
         }
      } else {
         insideX = true;
      }

      if (entity[2] > y) {
         if (entity[2] < y + height) {
            insideY = true;
         } else {
            dirY = -1;
         }
      } else if (entity[2] < y) {
         if (entity[2] > y + height) {
            insideY = true;
         } else {
            dirY = 1;
         }
      } else {
         insideY = true;
      }

      // This move uses the facing from the last call; the facing toward the rectangle is set at
      // the end for the next step.
      this.moveEntity(id, speed, delta);
      // Returns true when the position before this move was inside the rectangle.
      if (insideX && insideY) {
         return true;
      }

      // No progress at all sends the entity on a detour toward the rectangle's origin.
      if (entity[1] == oldX && entity[2] == oldY) {
         this.takeDetour(entity, x, y);
      }

      // Facing from the signs, matching moveEntity: (+,+) 0, (0,+) 1, (-,+) 2, (-,0) 3, (-,-) 4,
      // (0,-) 5, (+,-) 6, (+,0) 7.
      if (dirX > 0) {
         if (dirY > 0) {
            direction = 0;
         } else if (dirY < 0) {
            direction = 6;
         } else {
            direction = 7;
         }
      } else if (dirX < 0) {
         if (dirY > 0) {
            direction = 2;
         } else if (dirY < 0) {
            direction = 4;
         } else {
            direction = 3;
         }
      } else if (dirY > 0) {
         direction = 1;
      } else if (dirY < 0) {
         direction = 5;
      }

      entity[3] &= ~0xf;
      entity[3] |= direction;
      return false;
   }

   /**
    * Mode 1 counts the low half of [8] up, wrapping at 65536; mode 2 counts its high half down to
    * 0; mode 3 does both. The low half of [9], set to 500 by each direct hit, always counts down
    * to 0.
    */
   private void addTimers(int id, int delta, int mode) {
      int[] entity = this.entities[id];
      if (mode == 1 || mode == 3) {
         int elapsed = (entity[8] & 0xffff) + delta & 0xffff;
         entity[8] &= ~0xffff;
         entity[8] |= elapsed;
      }

      if (mode == 2 || mode == 3) {
         int remaining;
         if ((remaining = ((entity[8] & ~0xffff) >> 16) - delta) < 0) {
            remaining = 0;
         }

         entity[8] &= 0xffff;
         entity[8] |= remaining << 16;
      }

      int stun;
      if ((stun = (entity[9] & 0xffff) - delta) < 0) {
         stun = 0;
      }

      entity[9] &= ~0xffff;
      entity[9] |= stun;
   }

   private void damageEntity(int attackerId, int targetId, int damage, boolean environmental) {
      int[] victim;
      // Inactive entities (state 0) take no damage.
      if (((victim = this.entities[targetId])[0] & 0xff0000) == 0) {
         return;
      }

      int type = victim[0] & 0xff;
      boolean knockback = false;
      if (this.threatLevel == 2 && attackerId == 1) {
         damage = 500;
      }

      int health = (victim[0] & 0xff00) >> 8;
      int remaining = health - damage;
      if (targetId == 1) {
         // The hero takes no damage while the low half of its [9] is above 0.
         if ((victim[9] & 0xffff) > 0) {
            return;
         }

         this.flashColor = 2;
         this.flashTimer = 300;
         this.fullRedraw = true;
      } else if (type < 9) {
         // The type 7 unit cannot be damaged.
         if (type == 7) {
            return;
         }

         if (type == 2) {
            this.alarmed = true;
         }

         // nearby visible guards react to the attack
         for (int index = 0; index < this.unitSlots.length; ++index) {
            int[] other;
            int otherType;
            int otherState;
            // Types 3, 4 and 5 that are flagged visible, standing or on a route, and within 32000
            // of the victim switch to chasing without a range limit (0xe0000).
            if (this.unitSlots[index] != 0 && ((other = this.entities[this.unitSlots[index]])[5] & 0xf0000000) == 0x10000000
                  && this.distanceApprox(other[1] - victim[1], other[2] - victim[2]) < 32000
                  && ((otherType = other[0] & 0xff) == 3 || otherType == 5 || otherType == 4)
                  && ((otherState = other[0] & 0xff0000) == 0x20000 || otherState == 0x30000)) {
               other[0] &= ~0xff0000;
               other[0] |= 0xe0000;
            }
         }
      }

      // A hero death ends the arcade or goes to state 13. Other deaths add the arcade bonus (100,
      // then 110, 120, ...). Objects alert their area with radius column 3 - 1, run their script and
      // are removed. Units hit directly get knockback and run their script when it ends; the rest
      // run it now.
      if (remaining <= 0) {
         remaining = 0;
         // Killing the hero's target clears it so the next step picks another.
         if (attackerId == 1) {
            this.targetEntity = 0;
            this.targetDist = Integer.MAX_VALUE;
         }

         if (targetId == 1) {
            if (this.arcadeMode) {
               this.abortLevel();
               this.nextState = 12;
               if (this.score > this.bestScore) {
                  this.bestScore = this.score;
                  this.writeBest();
               }
            } else {
               victim[0] &= ~0xff0000;
               this.nextState = 13;
            }
         } else {
            victim[0] &= ~0xff0000;
            if (this.arcadeMode) {
               this.score += this.bonusStep;
               this.bonusStep += 10;
            }

            if (type >= 9) {
               if (this.unitStats[type][3] > 0) {
                  this.world.alertArea(victim[1] >> 13, victim[2] >> 13, this.unitStats[type][3] - 1);
               }

               int script;
               if ((script = victim[4] & 0xffff) != 0) {
                  this.runScript(script);
               }

               this.world.detachUnit(targetId);
            } else if (targetId != 1 && type < 9 && !environmental) {
               knockback = true;
            } else {
               int script;
               if ((script = victim[4] & 0xffff) != 0) {
                  this.runScript(script);
               }
            }
         }
      } else if (type < 9 && !environmental) {
         knockback = true;
      } else {
         // A hit that neither kills nor knocks back (objects, or environmental damage) leaves a
         // type 41 effect on the victim's tile.
         this.spawnEntity(41, 0, victim[1] >> 13, victim[2] >> 13);
      }

      // The new health goes into bits 8-15; a kill leaves 0 there.
      victim[0] &= ~0xff00;
      victim[0] |= remaining << 8;
      // Direct hits on any unit, the hero included, set 500 ms of grace in the low half of [9].
      if (type < 9 && !environmental) {
         victim[9] &= ~0xffff;
         victim[9] |= 0x1f4;
      }

      if (knockback) {
         // The hero is pushed 1500 units: its facing becomes the attacker's facing plus 4 and
         // moveEntity with speed -10 turns it back, so the hero moves along the attacker's facing;
         // its own facing is then restored.
         if (targetId == 1) {
            int savedDirection = this.entities[1][3] & 0xf;
            int pushDirection = this.entities[attackerId][3] & 0xf;
            pushDirection += 4;
            int flipped = pushDirection & 7;
            this.entities[1][3] &= ~0xf;
            this.entities[1][3] |= flipped;
            this.moveEntity(1, -10, 150);
            this.entities[1][3] &= ~0xf;
            this.entities[1][3] |= savedDirection;
            return;
         }

         // Units slide in 0x60000 at the knockback speed; the duration is damage times the tier
         // factor for the hero's shots, else 500 ms, and a quarter of that when column 6 is 0:
         // damage 20 with factor 15 gives 300 ms, or 75.
         victim[0] &= ~0xff0000;
         victim[0] |= 0x60000;
         int speed = 10;
         int duration = 500;
         if (attackerId == 1) {
            int weapon = (this.entities[1][4] & ~0xffff) >> 16;
            int factor = this.tierStats[weapon][5];
            speed = this.tierStats[weapon][4];
            duration = damage * factor;
         }

         if (this.unitStats[type][6] == 0) {
            duration >>= 2;
         }

         victim[6] = speed;
         victim[7] = speed;
         // The facing is turned toward the attacker and 0x60000 moves with the speed negated, so
         // the slide goes away from it; a 500-point hit skips the slide.
         if (damage < 500) {
            int direction = this.entities[attackerId][3] & 0xf;
            direction += 4;
            int away = direction & 7;
            victim[3] &= ~0xf;
            victim[3] |= away;
         } else {
            duration = 0;
         }

         victim[8] &= 0xffff;
         victim[8] |= duration << 16;
      }
   }

   private boolean updateEntity(int id, int dist, boolean react) {
      int[] unit;
      // Applies the type rules, then the shared sight reactions while react is still true, and
      // returns whether this unit became the hero's target.
      boolean visible = ((unit = this.entities[id])[5] & 0xf0000000) == 0x10000000;
      int type = unit[0] & 0xff;
      int state = unit[0] & 0xff0000;
      switch (type) {
      case 1:
         react = false;
         break;
      case 2:
         // Type 2 ignores a hero with weapon 10 unless alarmed; seeing the hero within column 2
         // and in its field raises the alarm.
         if (!this.alarmed && (this.entities[1][4] & 0xffff) == 10) {
            react = false;
            break;
         }

         if (visible && dist <= this.unitStats[type][2] && this.isInSectorPair(unit[1], unit[2], unit[3] & 0xf, this.entities[1][1], this.entities[1][2])) {
            this.alarmed = true;
         }
         break;
      case 5:
         // Type 5 does not react while throwing, attacking or backing away.
         if (state != 0xc0000 && state != 0x80000 && state != 0x50000 && state != 0x100000) {
            break;
         }

         react = false;
         break;
      case 7:
         // The type 7 unit skips the shared reactions: 0x40000 becomes a strike, 0x80000 returns
         // to following once its reload ends, and otherwise under 15000 from the hero it chases
         // its target, attacks again or stands, while under 50000 and visible it follows.
         react = false;
         if (state == 0x40000) {
            unit[0] &= ~0xff0000;
            unit[0] |= 0x50000;
            break;
         }

         if (state == 0x80000) {
            if ((unit[8] & ~0xffff) == 0) {
               unit[0] &= ~0xff0000;
               unit[0] |= 0xd0000;
               unit[9] &= 0xffff;
            }
            break;
         }

         if (state != 0xa0000) {
            if (dist < 15000) {
               int targetId = (unit[9] & ~0xffff) >> 16;
               unit[0] &= ~0xff0000;
               if (targetId != 0) {
                  unit[0] |= 0x40000;
                  break;
               }

               if (state == 0x50000) {
                  unit[0] |= 0x80000;
                  break;
               }

               unit[0] |= 0x20000;
               break;
            }

            if (dist < 50000 && visible) {
               unit[0] &= ~0xff0000;
               unit[0] |= 0xd0000;
            }
         }
         break;
      case 8:
         // Type 8 turns any chase or detour into unlimited chasing.
         if (state != 0x40000 && state != 0xa0000) {
            break;
         }

         unit[0] &= ~0xff0000;
         unit[0] |= 0xe0000;
         break;
      default:
         break;
      }

      if (visible) {
         if (react) {
            // Within column 3 and with the hero in its field, the unit attacks (0x80000) unless
            // already firing, and losing the hero from its field while attacking makes it chase;
            // within column 2 and in its field it chases.
            if (dist <= this.unitStats[type][3]) {
               if (this.isInSectorPair(unit[1], unit[2], unit[3] & 0xf, this.entities[1][1], this.entities[1][2])) {
                  if (state != 0x50000) {
                     unit[0] &= ~0xff0000;
                     unit[0] |= 0x80000;
                  }
               } else if (state == 0x80000 || state == 0x50000) {
                  unit[0] &= ~0xff0000;
                  unit[0] |= 0x40000;
               }
            } else if (dist < this.unitStats[type][2] && this.isInSectorPair(unit[1], unit[2], unit[3] & 0xf, this.entities[1][1], this.entities[1][2])) {
               unit[0] &= ~0xff0000;
               unit[0] |= 0x40000;
            }
         }

         // Any visible unit within the hero's weapon range is offered as a target.
         if (dist < this.tierStats[(this.entities[1][4] & ~0xffff) >> 16][0]) {
            return this.tryAttack(id, dist);
         }
      }

      return false;
   }

   private boolean hasLineOfSight(int id) {
      int[] hero = this.entities[1];
      int[] unit = this.entities[id];
      // Walks the cells from the unit toward the hero with Bresenham's method: one cell per tile
      // along the larger axis, plus one cell on the other axis whenever the error term reaches the
      // major distance.
      int dx = Math.abs(hero[1] - unit[1]);
      int dy = Math.abs(hero[2] - unit[2]);
      int minorX;
      if (hero[1] >= unit[1]) {
         minorX = 1;
      } else {
         minorX = -1;
      }

      int majorX = minorX;
      // A y step moves by mapCols cells.
      int minorY = this.world.mapCols;
      if (hero[2] < unit[2]) {
         minorY = -minorY;
      }

      int majorY = minorY;
      int minor;
      if (dx >= dy) {
         minorX = 0;
         majorY = 0;
         minor = dy;
      } else {
         majorX = 0;
         minorY = 0;
         minor = dx;
         dx = dy;
      }

      // walks the cells between the unit and the hero
      int major = dx;
      int error = dx >> 1;
      // The walk starts at the unit's own cell, which the occupant test lets through.
      int cell = unit[5] & 0xffff;
      int minorStep = minorX + minorY;
      int majorStep = majorX + majorY;

      // Checks dx >> 13 plus 1 cells, one more than the tile count along the major axis.
      for (int steps = dx >> 13; steps >= 0; --steps) {
         // A targetable cell whose first occupant is another entity blocks the view.
         if (this.world.isTargetable(cell) && this.world.occupantAt(cell) != id) {
            return false;
         }

         if ((error += minor) >= major) {
            error -= major;
            cell += minorStep;
         }

         cell += majorStep;
      }

      return true;
   }

   /**
    * Text is wrapped once and cached until the level load clears briefingTitleLines. Nothing is
    * drawn at load stage 0, before the level data is read. y == -1 centres the block in the screen
    * less 10 pixels.
    */
   public final void drawText(Graphics graphics, int y, boolean withTitle, int color) {
      if (this.gameState == 1 && this.imageFlags[0] == 0) {
         return;
      }

      Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      Font textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      if (this.briefingTitleLines == null) {
         int titleId = this.counters[8];
         int textId = this.counters[9];
         // Lines wrap to the screen width less 4 for the frame and 10 more for padding and the
         // frame lines: 162 pixels on a 176 screen.
         int innerWidth = screenWidth - 4;
         int wrapWidth = innerWidth - (8 + (frameLineWidth() << 1));
         if (this.arcadeMode) {
            titleId = 46;
            textId = 47;
         }

         this.briefingTitleLines = Dialog.wrapText(Resources.getText(titleId), wrapWidth, titleFont);
         this.briefingLines = Dialog.wrapText(Resources.getText(textId), wrapWidth, textFont);
      }

      int lineY = y;
      // The block of title, a blank line and the body is centred in the screen height less 10.
      if (y == -1) {
         int afterTitle = screenHeight - 10 - this.briefingTitleLines.length * titleFont.getHeight();
         int free = afterTitle - (this.briefingLines.length + 1) * textFont.getHeight();
         lineY = free >> 1;
      }

      graphics.setColor(color);
      if (withTitle) {
         graphics.setFont(titleFont);

         for (int line = 0; line < this.briefingTitleLines.length; ++line) {
            graphics.drawString(this.briefingTitleLines[line], screenWidth >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += titleFont.getHeight();
         }

         // One blank small-font line separates title and body.
         lineY += textFont.getHeight();
      }

      graphics.setFont(textFont);

      for (int line = 0; line < this.briefingLines.length; ++line) {
         graphics.drawString(this.briefingLines[line], screenWidth >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
         lineY += textFont.getHeight();
      }
   }

   private void takeDetour(int[] entity, int x, int y) {
      // Picks the neighbouring tile one step toward the destination on each axis, or a random side
      // where already aligned (-1 + (r & 2) gives -1 or 1), and walks there for 2000 ms as state
      // 0xa0000.
      int tileX = entity[1] >> 13;
      int tileY = entity[2] >> 13;
      int destX = x >> 13;
      int destY = y >> 13;
      int stepX;
      if (tileX < destX) {
         stepX = 1;
      } else if (tileX > destX) {
         stepX = -1;
      } else {
         stepX = -1 + (this.world.nextRandom() & 2);
      }

      int stepY;
      if (tileY < destY) {
         stepY = 1;
      } else if (tileY > destY) {
         stepY = -1;
      } else {
         stepY = -1 + (this.world.nextRandom() & 2);
      }

      entity[10] = 0;
      int nextX = tileX + stepX;
      int nextY = tileY + stepY;
      // Tiles are packed into bits 0-7 and 8-15 of [10]; the high half holds the time left.
      entity[10] |= nextX << 0;
      entity[10] |= nextY << 8;
      entity[10] |= 2000 << 16;
      entity[0] &= ~0xff0000;
      entity[0] |= 0xa0000;
   }

   static {
      // Entries follow facings 0-7: in row 0, facing 0 is (3, 3), facing 1 is (0, 4) and facing 3
      // is (-4, 0); row 1 uses 2 and 3 instead.
      neighborOffsets = new byte[][]{{3, 3, 0, 4, -3, 3, -4, 0, -3, -3, 0, -4, 3, -3, 4, 0},
            {2, 2, 0, 3, -2, 2, -3, 0, -2, -2, 0, -3, 2, -2, 3, 0}};
   }
}
