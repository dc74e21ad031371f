import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, as a phone would, and presses its keys. The
 * game's classes come from the system class loader, so tests see the same statics as the game.
 */
final class Phone {
   static final int FIRE = -5;
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT_SOFT = -6;
   static final int RIGHT_SOFT = -7;

   final Family game;

   private Phone(Family game) {
      this.game = game;
   }

   /** Starts the MIDlet and waits until the main menu shows. */
   static Phone start() {
      // The statics a new phone VM starts with; tests share one JVM.
      set(Settings.class, "flags", new int[16]);
      set(Settings.class, "menuFlags", new int[16]);
      Dialog.visible = false;
      Headless.main(new String[]{"--usesystemclassloader", "Family"});
      Family game = (Family) MIDletBridge.getCurrentMIDlet();
      Phone phone = new Phone(game);
      phone.until("the splash ends", () -> GameMIDlet.menu != null && GameMIDlet.menu.isOpen());
      return phone;
   }

   void press(int keyCode) {
      this.hold(keyCode);
      this.release(keyCode);
   }

   void hold(int keyCode) {
      MIDletBridge.getMIDletAccess(this.game).getDisplayAccess().keyPressed(keyCode);
      this.sleep(120);
   }

   void release(int keyCode) {
      MIDletBridge.getMIDletAccess(this.game).getDisplayAccess().keyReleased(keyCode);
      this.sleep(120);
   }

   /** A private field of owner or of its superclasses. */
   static Object get(Object owner, String name) {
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

   static void set(Class owner, String name, Object value) {
      try {
         Field field = owner.getDeclaredField(name);
         field.setAccessible(true);
         field.set(null, value);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   int state() {
      return (Integer) get(this.game, "gameState");
   }

   interface Condition {
      boolean holds();
   }

   void until(String what, Condition condition) {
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
