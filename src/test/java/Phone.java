import java.io.File;
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, as a phone would, and presses its keys. The
 * game's classes come from the system class loader, so tests see the same statics as the game.
 * Record stores are files under target/phone, so they outlive a restart as on a phone.
 */
final class Phone {
   static final int FIRE = -5;
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT_SOFT = -6;
   static final int RIGHT_SOFT = -7;
   static final File HOME = new File("target/phone").getAbsoluteFile();
   /** The key that walks along each map step {dx, dy}, indexed by (dx + 1) * 3 + dy + 1. */
   private static final int[] WALK_KEYS = {50, 49, 52, 51, 0, 55, 54, 57, 56};

   static {
      // Runs before any phone starts, so MicroEmulator keeps its files under HOME.
      System.setProperty("user.home", HOME.getPath());
   }

   final Family game;

   private Phone(Family game) {
      this.game = game;
   }

   /** A new phone: no record stores. Waits until the main menu shows. */
   static Phone start() {
      // The whole tree goes, so no record store of an earlier test survives.
      delete(HOME);
      return restart();
   }

   /** Starts the MIDlet again over the record stores the last run left. */
   static Phone restart() {
      // The statics a new phone VM starts with; tests share one JVM.
      set(Settings.class, "flags", new int[16]);
      set(Settings.class, "menuFlags", new int[16]);
      // Also a static the game keeps between runs in this JVM.
      Dialog.visible = false;
      Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "Family"});
      Family game = (Family) MIDletBridge.getCurrentMIDlet();
      Phone phone = new Phone(game);
      phone.until("the splash ends", () -> GameMIDlet.menu != null && GameMIDlet.menu.isOpen());
      return phone;
   }

   private static void delete(File file) {
      File[] children = file.listFiles();
      if (children != null) {
         for (File child : children) {
            delete(child);
         }
      }

      // Children go first, because File.delete fails on a directory that is not empty.
      file.delete();
   }

   void press(int keyCode) {
      this.hold(keyCode);
      this.release(keyCode);
   }

   void hold(int keyCode) {
      MIDletBridge.getMIDletAccess(this.game).getDisplayAccess().keyPressed(keyCode);
      // 120 ms gives the game loop time to see the key.
      this.sleep(120);
   }

   void release(int keyCode) {
      MIDletBridge.getMIDletAccess(this.game).getDisplayAccess().keyReleased(keyCode);
      this.sleep(120);
   }

   /**
    * Leaves a save of progress level, as completed levels do, ends the program from the main
    * menu, starts it again and chooses Continue. Returns the new phone once the level plays.
    */
   Phone continueAt(int level) throws Exception {
      // From play, Back opens the game menu, whose Main menu sits one UP from Resume.
      if (!GameMIDlet.menu.isOpen()) {
         this.press(LEFT_SOFT);
         this.until("the game menu", () -> GameMIDlet.menu.isOpen());
         this.press(UP);
         this.press(FIRE); // Main menu
      }

      java.io.DataOutputStream save = Settings.createRecord("s");
      save.writeByte(level);
      Settings.closeRecord();
      // UP from New game wraps to Exit, chosen by holding FIRE.
      this.press(UP);
      this.hold(FIRE);
      this.until("the end", () -> get(this.game, "thread") == null);
      Phone phone = restart();
      // With a save present the cursor rests on Continue.
      phone.press(FIRE);
      // The level shows either its dialogue (state 5) or play (state 2).
      phone.until("the level", () -> phone.state() == 5 || phone.state() == 2);
      if (phone.state() == 5) {
         phone.closeDialogue();
      }

      return phone;
   }

   /** Walks through the cells in turn, closing the dialogues met on the way. */
   void walk(int... cells) {
      for (int i = 0; i < cells.length; i += 2) {
         // walkTo stopped: a dialogue is paged and the same cell tried again; any other state ends
         // the walk.
         while (!this.walkTo(cells[i], cells[i + 1])) {
            if (this.state() != 5) {
               return;
            }

            this.closeDialogue();
         }
      }
   }

   /** Leaves the target one blow from death, then turns to it and fires until it falls. */
   void shootDown(int[] target) {
      // Health, bits 8 to 15, set to 1.
      target[0] = target[0] & ~0xff00 | 1 << 8;
      int[] hero = this.entity(1);
      long end = System.currentTimeMillis() + 20000;

      // Zero in bits 16 to 23 means fallen; the loop also ends once play leaves state 2.
      while ((target[0] & 0xff0000) != 0 && this.state() == 2) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("the target stands");
         }

         // The hero is healed every round, so return fire never ends the test.
         hero[0] = hero[0] & ~0xff00 | 100 << 8;
         // Key 0 means the hero shares the target's cell: no step, just fire.
         int key = WALK_KEYS[(Integer.signum((target[1] >> 13) - this.heroX()) + 1) * 3 + Integer.signum((target[2] >> 13) - this.heroY()) + 1];
         if (key != 0) {
            this.step(key);
         }

         this.press(53);
         this.settle();
         if (this.state() == 5) {
            this.closeDialogue();
         }
      }
   }

   /** Chooses New game and pages through the opening dialogue into play. */
   void newGame() {
      this.press(FIRE);
      this.until("the opening dialogue", () -> this.state() == 5);
      this.closeDialogue();
   }

   /** Pages through the dialogue that shows, if any, until it closes. */
   void closeDialogue() {
      this.settle();
      while (this.state() == 5) {
         this.sleep(650);
         this.press(53);
         this.settle();
      }
   }

   /**
    * Walks the hero towards the centre of cell (x, y) one small step at a time. Returns false
    * when play stops on the way (a trigger opened a dialogue, the level ended).
    */
   boolean walkTo(int x, int y) {
      long end = System.currentTimeMillis() + 20000;

      // Compares whole cells, so the hero stops on entering the cell, wherever in it.
      while (this.heroX() != x || this.heroY() != y) {
         this.settle();
         if (this.state() != 2) {
            return false;
         }

         if (System.currentTimeMillis() > end) {
            throw new AssertionError("hero stuck at " + this.heroX() + "," + this.heroY());
         }

         this.step(WALK_KEYS[(Integer.signum(x - this.heroX()) + 1) * 3 + Integer.signum(y - this.heroY()) + 1]);
      }

      this.settle();
      return this.state() == 2;
   }

   /** A short press of a walking key: the hero turns that way and moves a little. */
   void step(int key) {
      MIDletBridge.getMIDletAccess(this.game).getDisplayAccess().keyPressed(key);
      // Half of hold's 120 ms, so the hero moves only a little.
      this.sleep(60);
      MIDletBridge.getMIDletAccess(this.game).getDisplayAccess().keyReleased(key);
      this.sleep(60);
   }

   int[] entity(int slot) {
      return ((int[][]) get(this.game, "entities"))[slot];
   }

   int heroX() {
      // Positions carry 13 fraction bits, 8192 per cell: 40960 >> 13 is 5.
      return this.entity(1)[1] >> 13;
   }

   int heroY() {
      return this.entity(1)[2] >> 13;
   }

   static int health(int[] entity) {
      return entity[0] >> 8 & 0xff;
   }

   /** A private field of owner or of its superclasses. */
   static Object get(Object owner, String name) {
      // Climbs superclasses, since getDeclaredField sees only a class's own fields.
      for (Class type = owner.getClass(); type != null; type = type.getSuperclass()) {
         try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
         } catch (NoSuchFieldException e) {
         } catch (IllegalAccessException e) {
            throw new AssertionError(e);
         }
      }

      throw new AssertionError("no field " + name);
   }

   /** Calls a private method of the game between two frames of its loop. */
   Object call(String name, Object... args) {
      for (java.lang.reflect.Method method : Family.class.getDeclaredMethods()) {
         // The first method with that name and argument count wins; overloads with the same count
         // are not told apart.
         if (method.getName().equals(name) && method.getParameterCount() == args.length) {
            method.setAccessible(true);
            synchronized (this.game) {
               try {
                  return method.invoke(this.game, args);
               } catch (Exception e) {
                  throw new AssertionError(e);
               }
            }
         }
      }

      throw new AssertionError("no method " + name);
   }

   static void set(Class owner, String name, Object value) {
      try {
         Field field = owner.getDeclaredField(name);
         field.setAccessible(true);
         field.set(null, value);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   /** Waits until a state the game asked for has taken effect. */
   void settle() {
      // nextState 0 means no state change is pending.
      this.until("the next state", () -> (Integer) get(this.game, "nextState") == 0);
   }

   int state() {
      return (Integer) get(this.game, "gameState");
   }

   interface Condition {
      boolean holds();
   }

   void until(String what, Condition condition) {
      // Every wait fails after 20 s rather than hanging the test.
      long end = System.currentTimeMillis() + 20000;

      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting: " + what);
         }

         this.sleep(20);
      }
   }

   void sleep(int ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
      }
   }
}
