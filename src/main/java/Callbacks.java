import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The calls the framework (GameMIDlet, the menu and the softkeys) makes into the game.
 */
public interface Callbacks {
   /** Advances the game by delta ms; time is ms since the program started. */
   void tickState(int delta, int time);

   /** Draws the game into the persistent off-screen image; full asks for a complete redraw. */
   void paintState(Graphics graphics, boolean full);

   /**
    * A key press that neither the menu nor a soft key took; while the splash shows, every press
    * arrives here.
    */
   void onPress(int keyCode, int gameAction);

   /**
    * A release that neither the menu nor a soft key took; never sent while the splash shows.
    */
   void onRelease(int keyCode, int gameAction);

   /** A soft key was pressed while the command stood on it. */
   void onCommand(Command command);

   /** A menu entry (resume, continue, new game, arcade) was chosen; Settings flags say which. */
   void startNewGame();

   /** Runs after every game frame; the game opens a menu from here. */
   void handleMenuClosed();
}
