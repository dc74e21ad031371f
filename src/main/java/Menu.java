import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The menu over the game's animated backdrop. Screen 1 is the main menu, screen 2 the menu reached
 * from a game; 0 means closed. Items: 1 New game, 2 Arcade, 3 Sound, 4 Vibration, 5 Exit, 6 Resume,
 * 7 Main menu, 8 Continue. Settings.setMenuFlag(item, 1) hides an item.
 */
public final class Menu {
   /**
    * Indexed by screen number; row 0 is empty for the closed state.
    */
   private static final int[][] SCREENS = {{}, {6, 8, 1, 2, 3, 4, 5}, {6, 3, 4, 7}};
   /** Label text ids by item; Sound and Vibration use the next id while they are off. */
   private static final int[] LABELS = {0, 91, 92, 93, 95, 97, 98, 99, 100};
   /** Colour sets by layout: text, backdrop top colour, highlight and box border. */
   private static final int[][] LAYOUTS = {{0xffffff, 0x1c3f6e, 0xd08a2c}, {0xffffff, 0x3a1c52, 0x9c5cc4}, {0xffffff, 0x4a3420, 0xa4783c}};
   private GameMIDlet midlet;
   private int screen;
   /**
    * An index into SCREENS[screen] that counts hidden items too; visibleIndex turns it into a
    * shown row.
    */
   private int cursor;
   private int[] colors = LAYOUTS[0];
   private int barY = -1;

   public Menu(GameMIDlet midlet) {
      this.midlet = midlet;
   }

   public final boolean isOpen() {
      return this.screen != 0;
   }

   /** Opens screen 1 (main menu) or 2 (the menu from a game) at its first shown item. */
   public final void show(int screen) {
      if (screen == 1) {
         // Only the main menu resets the colours; screen 2 keeps the set setLayout chose.
         this.colors = LAYOUTS[0];
      }

      this.screen = screen;
      this.cursor = 0;
      // Direction 0 does not move first; it only steps forward off a hidden item.
      this.moveCursor(0);
      // A negative bar makes update jump straight to the row instead of sliding.
      this.barY = -1;
      Settings.needsRepaint = true;
   }

   public final int[] getColors() {
      return this.colors;
   }

   /** Picks the colour set (layout 0-2, or colors when given) and the item the cursor starts on. */
   public final void setLayout(int layout, int cursor, int[] colors) {
      this.colors = colors != null ? colors : LAYOUTS[layout];
      this.cursor = cursor;
   }

   /** Slides the highlight bar towards the cursor's row. */
   public final void update(int delta, int time) {
      int target = this.rowY(this.visibleIndex());
      if (this.barY < 0) {
         this.barY = target;
      }

      // Half a pixel per ms: a 50 ms frame moves the bar 25 pixels.
      int step = delta >> 1;
      if (this.barY < target) {
         this.barY = Math.min(this.barY + step, target);
      } else {
         this.barY = Math.max(this.barY - step, target);
      }
   }

   public final void keyPressed(int keyCode, int gameAction) {
      if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
         this.moveCursor(-1);
      } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
         this.moveCursor(1);
      } else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
         this.choose(SCREENS[this.screen][this.cursor]);
      }

      Settings.needsRepaint = true;
   }

   /** Steps the cursor over hidden items, wrapping around. */
   private void moveCursor(int direction) {
      int[] items = SCREENS[this.screen];
      int step = direction == 0 ? 1 : direction;
      if (direction != 0) {
         // Adding the length keeps the sum non-negative: with 7 items, up from 0 gives (0 - 1 + 7)
         // % 7 = 6.
         this.cursor = (this.cursor + step + items.length) % items.length;
      }

      // The tries bound stops the loop when every item is hidden; the cursor then rests on a
      // hidden item.
      for (int tries = 0; tries < items.length && Settings.getMenuFlag(items[this.cursor]) == 1; ++tries) {
         this.cursor = (this.cursor + step + items.length) % items.length;
      }
   }

   private void choose(int item) {
      switch (item) {
      case 1:
         this.start(0, 0, 0);
         break;
      case 2:
         this.start(0, 0, 1);
         break;
      case 3:
         // Flags hold 0 or 1, so 1 minus the flag toggles it.
         Settings.setFlag(3, 1 - Settings.getFlag(3));
         this.midlet.syncSound();
         break;
      case 4:
         Settings.setFlag(0, 1 - Settings.getFlag(0));
         this.midlet.syncSound();
         break;
      case 5:
         this.screen = 0;
         this.midlet.exit();
         break;
      case 6:
         this.start(1, 0, 0);
         break;
      case 7:
         this.show(1);
         break;
      case 8:
         this.start(0, 1, 0);
         break;
      default:
         break;
      }
   }

   /** Sets flags 8 (resume), 9 (continue) and 10 (arcade), closes the menu and starts the game. */
   private void start(int resume, int load, int arcade) {
      Settings.setFlag(8, resume);
      Settings.setFlag(9, load);
      Settings.setFlag(10, arcade);
      // Closed before startNewGame, so a menu the game opens during that call stays open.
      this.screen = 0;
      ((Callbacks) this.midlet).startNewGame();
   }

   public final void paint(Graphics graphics) {
      int[] items = SCREENS[this.screen];
      Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      graphics.setFont(font);
      int row = 0;

      for (int index = 0; index < items.length; ++index) {
         if (Settings.getMenuFlag(items[index]) == 1) {
            continue;
         }

         // The bar is drawn at barY, not at this row, so it slides between rows.
         if (index == this.cursor) {
            graphics.setColor(this.colors[2]);
            graphics.fillRect(8, this.barY, GameMIDlet.screenWidth - 16, font.getHeight() + 2);
         }

         graphics.setColor(this.colors[0]);
         // One pixel down centres the text in the bar, which is a font line plus 2 pixels high.
         graphics.drawString(this.label(items[index]), GameMIDlet.screenWidth >> 1, this.rowY(row) + 1, Graphics.TOP | Graphics.HCENTER);
         ++row;
      }
   }

   private String label(int item) {
      int id = LABELS[item];
      if (item == 3) {
         id += Settings.getFlag(3);
      } else if (item == 4) {
         id += Settings.getFlag(0);
      }

      return Resources.getText(id);
   }

   /** The cursor's row among the shown items. */
   private int visibleIndex() {
      int row = 0;

      for (int index = 0; index < this.cursor; ++index) {
         if (Settings.getMenuFlag(SCREENS[this.screen][index]) == 0) {
            ++row;
         }
      }

      return row;
   }

   /** Rows are centred on the screen, each a line of the bold font plus 6 pixels apart. */
   private int rowY(int row) {
      int shown = 0;
      int[] items = SCREENS[this.screen];

      for (int index = 0; index < items.length; ++index) {
         if (Settings.getMenuFlag(items[index]) == 0) {
            ++shown;
         }
      }

      int rowHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight() + 6;
      // The subtraction binds before the shift. With height 320, 7 shown and 20-pixel rows, the
      // first row sits at (320 - 140) >> 1 = 90 and row 2 at 130.
      return (GameMIDlet.screenHeight - shown * rowHeight >> 1) + row * rowHeight;
   }
}
