/*
 * Drives the main menu by key presses and checks the result in the game's statics: the menu's
 * screen and cursor, the Settings flags, and the enabled fields of the sound player and the
 * vibration effect. The cursor counts items from Resume at 0 through Continue, New game, Arcade,
 * Sound and Vibration to Exit at 6. Without a save, menu flags 6 and 8 are both 1, and the cursor
 * passes over Continue and Resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the main menu, the options and Exit, each through the running MIDlet. */
public class StartTest {
   private Phone phone = Phone.start();

   @Test
   public void splashGivesWayToTheMainMenuOnItsBackdrop() {
      // Phone.start waited for the menu; the splash was shown and dropped on the way.
      assertEquals(null, Phone.get(this.phone.game, "splashImage"));
      // Screen 1 is the main menu; StoryTest sees the game menu as screen 2.
      assertEquals(1, Phone.get(GameMIDlet.menu, "screen"));
      // The pause gives the loop time to draw into the buffer.
      this.phone.sleep(200);
      // The top band of the backdrop is the menu's top colour; only falling flakes differ.
      Image buffer = (Image) Phone.get(this.phone.game, "buffer");
      int[] row = new int[GameMIDlet.screenWidth];
      buffer.getRGB(row, 0, row.length, 0, 0, row.length, 1);
      int top = GameMIDlet.menu.getColors()[1];
      int matching = 0;
      for (int x = 0; x < row.length; ++x) {
         // The alpha byte is masked off before the comparison with the menu's top colour.
         if ((row[x] & 0xffffff) == top) {
            ++matching;
         }
      }

      assertTrue(matching > row.length / 2);
   }

   @Test
   public void withoutASaveTheCursorSkipsContinueAndResume() {
      assertEquals(1, Settings.getMenuFlag(6));
      assertEquals(1, Settings.getMenuFlag(8));
      assertEquals(2, Phone.get(GameMIDlet.menu, "cursor")); // New game
      this.phone.press(Phone.UP);
      assertEquals(6, Phone.get(GameMIDlet.menu, "cursor")); // wraps to Exit
      this.phone.press(Phone.DOWN);
      this.phone.press(Phone.DOWN);
      assertEquals(3, Phone.get(GameMIDlet.menu, "cursor")); // Arcade
      this.phone.press(Phone.UP);
      this.phone.press(Phone.FIRE);
      assertFalse(GameMIDlet.menu.isOpen());
      // State 1 follows New game, and settings flag 10 is still 0.
      this.phone.until("the loading screen", () -> this.phone.state() == 1);
      assertEquals(0, Settings.getFlag(10));
   }

   @Test
   public void soundAndVibrationFlipAndReachThePlayerAndTheEffect() {
      // Cursor 4 toggles sound: it sets flag 3, clears soundPlayer's enabled field, and text 94
      // now reads Sound: off.
      this.phone.press(Phone.DOWN);
      this.phone.press(Phone.DOWN);
      this.phone.press(Phone.FIRE);
      assertEquals(1, Settings.getFlag(3));
      assertEquals(false, Phone.get(GameMIDlet.soundPlayer, "enabled"));
      assertEquals("Sound: off", Resources.getText(94));
      this.phone.press(Phone.DOWN);
      this.phone.press(Phone.FIRE);
      assertEquals(1, Settings.getFlag(0));
      assertEquals(false, Phone.get(GameMIDlet.effects, "enabled"));
      // FIRE again on 5 turns vibration back on; then UP to 4 and FIRE turn sound back on.
      this.phone.press(Phone.FIRE);
      this.phone.press(Phone.UP);
      this.phone.press(Phone.FIRE);
      assertEquals(0, Settings.getFlag(0));
      assertEquals(0, Settings.getFlag(3));
      assertEquals(true, Phone.get(GameMIDlet.soundPlayer, "enabled"));
      assertEquals(true, Phone.get(GameMIDlet.effects, "enabled"));
      assertTrue(GameMIDlet.menu.isOpen());
   }

   @Test
   public void exitEndsTheProgram() {
      // The loop thread is taken before Exit, because the game clears its thread field when it
      // stops.
      Thread loop = (Thread) Phone.get(this.phone.game, "thread");
      this.phone.press(Phone.UP);
      this.phone.hold(Phone.FIRE);
      this.phone.until("the loop ends", () -> !loop.isAlive());
      // A different current MIDlet shows the emulator no longer holds this game.
      assertNotSame(this.phone.game, MIDletBridge.getCurrentMIDlet());
   }
}
