/*
 * Passes vibration requests to the Display given at construction, but only while enabled; turning
 * it off only blocks later requests.
 */
import javax.microedition.lcdui.Display;

/**
 * The vibration effect: Display.vibrate while enabled.
 */
public final class Vibration {
   private Display display;
   private boolean enabled = true;

   public Vibration(Display display) {
      this.display = display;
   }

   public final void trigger(int ms) {
      if (this.enabled) {
         this.display.vibrate(ms);
      }
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }
}
