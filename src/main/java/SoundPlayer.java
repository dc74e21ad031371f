import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the music tracks /13.mid to /16.mid through javax.microedition.media. Where the machine
 * has no sound device the player fails; the game then plays on silently.
 */
public final class SoundPlayer {
   private Player player;
   private boolean enabled = true;

   /** Starts track; loops -1 repeats it until stop, 1 plays it once. */
   public final void play(int track, int loops) {
      // Any player still running is closed first, so two tracks never overlap and a disabled
      // player holds no device.
      this.stop();
      if (!this.enabled) {
         return;
      }

      try {
         InputStream in = SoundPlayer.class.getResourceAsStream("/" + track + ".mid");
         this.player = Manager.createPlayer(in, "audio/midi");
         this.player.setLoopCount(loops);
         this.player.start();
      } catch (Throwable e) {
         // Any failure, a missing track or no sound device, closes what was built and leaves
         // player null; the game goes on silent.
         this.stop();
      }
   }

   public final void stop() {
      if (this.player != null) {
         try {
            this.player.close();
         } catch (Throwable e) {
         }

         // Dropped even when close threw, so the next play starts from null.
         this.player = null;
      }
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
      if (!enabled) {
         this.stop();
      }
   }

}
