import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The framework under the game: one full-screen Canvas, one persistent off-screen image that the
 * game draws into incrementally, and one loop thread at about 20 frames a second that drives the
 * splash, the menu and the game. Keys go to the splash and the game through Callbacks, to the
 * soft keys, or to the menu while it is open.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable {
   public static int screenWidth;
   public static int screenHeight;
   public static int viewWidth;
   public static int viewHeight;
   public static SoundPlayer soundPlayer;
   public static Vibration effects;
   public static Softkeys softkeys;
   public static Menu menu;
   private Display display;
   private Screen canvas;
   private Image buffer;
   private Graphics graphics;
   private Callbacks game;
   private Thread thread;
   private boolean splash;
   private boolean fullPaint;

   protected abstract void initResources();

   protected abstract void loadSave();

   protected abstract void syncSound();

   protected abstract void showSplash();

   protected abstract boolean updateWait(int delta, int time);

   protected abstract void drawSplash(Graphics graphics);

   protected abstract void hideSplash();

   protected abstract void restartFrame();

   protected abstract void pauseGame();

   protected abstract void animateBackdrop(int delta, int time);

   protected abstract void drawBackdrop(Graphics graphics);

   protected void startApp() {
      // A non-null thread means startApp already ran once.
      if (this.thread != null) {
         // A resume after pauseApp: the loop still runs and the game waits in its menu.
         this.display.setCurrent(this.canvas);
         return;
      }

      this.display = Display.getDisplay(this);
      this.canvas = new Screen(this);
      this.canvas.setFullScreenMode(true);
      this.display.setCurrent(this.canvas);
      // Read after full-screen mode is set, so the buffer covers the whole screen.
      screenWidth = this.canvas.getWidth();
      screenHeight = this.canvas.getHeight();
      viewWidth = screenWidth;
      viewHeight = screenHeight;
      this.buffer = Image.createImage(screenWidth, screenHeight);
      this.graphics = this.buffer.getGraphics();
      // The subclass must implement Callbacks, or this cast throws.
      this.game = (Callbacks) this;
      softkeys = new Softkeys(this.game);
      menu = new Menu(this);
      soundPlayer = new SoundPlayer();
      // Explosions call effects.trigger unguarded, so the effect exists even where vibrate fails.
      effects = new Vibration(this.display);
      this.initResources();
      this.loadSave();
      this.syncSound();
      this.showSplash();
      // Set before the thread starts, so the first frame shows the splash.
      this.splash = true;
      this.thread = new Thread(this);
      this.thread.start();
   }

   protected void pauseApp() {
      this.pause();
   }

   protected void destroyApp(boolean unconditional) {
      // The loop ends at its next check, and paintScreen stops drawing.
      this.thread = null;
      if (soundPlayer != null) {
         soundPlayer.stop();
      }
   }

   /** Ends the program, as the menu's Exit does. */
   final void exit() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }

   /** The next game frame is painted in full. */
   public final void requestRepaint() {
      this.fullPaint = true;
   }

   final synchronized void pause() {
      // Only a running game is paused; the splash and an open menu need nothing.
      if (this.game != null && !this.splash && !menu.isOpen()) {
         this.pauseGame();
      }
   }

   public final void run() {
      long start = System.currentTimeMillis();
      long last = start;

      while (this.thread == Thread.currentThread()) {
         long now = System.currentTimeMillis();
         // The first delta is 0. The int cast of time wraps after 2^31 ms, about 24.8 days.
         this.step((int) (now - last), (int) (now - start));
         last = now;
         this.canvas.repaint();
         this.canvas.serviceRepaints();
         // 50 ms frames give about 20 per second; an overrun frame still sleeps 5 ms so key events
         // get through.
         long wait = 50 - (System.currentTimeMillis() - now);

         try {
            Thread.sleep(wait > 5 ? wait : 5);
         } catch (InterruptedException e) {
         }
      }
   }

   /**
    * key and paintScreen share this lock, so events never land in the middle of a frame.
    */
   private synchronized void step(int delta, int time) {
      // Earlier drawing may leave a narrower clip.
      this.graphics.setClip(0, 0, screenWidth, screenHeight);
      if (this.splash) {
         if (this.updateWait(delta, time)) {
            this.drawSplash(this.graphics);
            return;
         }

         this.splash = false;
         this.hideSplash();
         // The same frame falls through to the menu branch below.
         menu.show(1);
      }

      if (menu.isOpen()) {
         this.animateBackdrop(delta, time);
         menu.update(delta, time);
         if (Settings.needsRepaint) {
            Settings.needsRepaint = false;
            this.drawBackdrop(this.graphics);
            // drawBackdrop may leave a narrower clip.
            this.graphics.setClip(0, 0, screenWidth, screenHeight);
            menu.paint(this.graphics);
         }

         // The game's first frame after the menu is painted in full.
         this.fullPaint = true;
         return;
      }

      this.game.tickState(delta, time);
      this.graphics.setClip(0, 0, screenWidth, screenHeight);
      // Read and cleared before paintState, so a request made during paintState or
      // handleMenuClosed applies to the next frame.
      boolean full = this.fullPaint;
      this.fullPaint = false;
      this.game.paintState(this.graphics, full);
      this.game.handleMenuClosed();
   }

   private synchronized void key(int keyCode, boolean pressed) {
      int gameAction = 0;

      // An invalid key code makes getGameAction throw; the action then stays 0.
      try {
         gameAction = this.canvas.getGameAction(keyCode);
      } catch (Exception e) {
      }

      if (this.splash) {
         if (pressed) {
            this.game.onPress(keyCode, gameAction);
         }
      } else if (menu.isOpen()) {
         if (pressed) {
            menu.keyPressed(keyCode, gameAction);
         }
      } else if (!softkeys.press(keyCode, pressed)) {
         if (pressed) {
            this.game.onPress(keyCode, gameAction);
         } else {
            this.game.onRelease(keyCode, gameAction);
         }
      }
   }

   private synchronized void paintScreen(Graphics g) {
      // Nothing to show before startApp finishes or after destroyApp.
      if (this.thread == null) {
         return;
      }

      g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      // Soft keys go on the screen copy, never into the buffer, so the game image under them stays
      // intact.
      if (!this.splash && !menu.isOpen()) {
         softkeys.paint(g);
      }
   }

   /** The full-screen Canvas: it shows the off-screen image and hands its events on. */
   static final class Screen extends Canvas {
      private GameMIDlet midlet;

      Screen(GameMIDlet midlet) {
         this.midlet = midlet;
      }

      protected void paint(Graphics g) {
         this.midlet.paintScreen(g);
      }

      protected void keyPressed(int keyCode) {
         this.midlet.key(keyCode, true);
      }

      protected void keyReleased(int keyCode) {
         this.midlet.key(keyCode, false);
      }

      protected void showNotify() {
         this.midlet.restart();
      }

      protected void hideNotify() {
         this.midlet.pause();
      }
   }

   private synchronized void restart() {
      // showNotify can arrive from setCurrent in startApp before game is assigned.
      if (this.game != null) {
         this.restartFrame();
         this.fullPaint = true;
      }
   }
}
