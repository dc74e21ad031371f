import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The commands on the two soft keys, drawn over the game in the bottom corners. As on the host's
 * device, BACK, EXIT, CANCEL and STOP commands take the left soft key (code -6), the others the
 * right one (-7). A press hands the command to Callbacks.onCommand.
 */
public final class Softkeys {
   private Callbacks game;
   private Command[] commands = new Command[2];
   private Image[] icons = new Image[2];

   public Softkeys(Callbacks game) {
      this.game = game;
   }

   public final void add(Command command, Image icon) {
      int side = this.sideOf(command);
      // One command per side; a new one replaces the old.
      this.commands[side] = command;
      this.icons[side] = icon;
   }

   public final void remove(Command command) {
      int side = this.sideOf(command);
      // Only the same command is removed, so a newer one on that side stays.
      if (this.commands[side] == command) {
         this.commands[side] = null;
         this.icons[side] = null;
      }
   }

   /** Returns true when keyCode is a soft key; a press runs its command. */
   public final boolean press(int keyCode, boolean pressed) {
      if (keyCode != -6 && keyCode != -7) {
         return false;
      }

      // -6 maps to side 0 (left) and -7 to side 1 (right).
      Command command = this.commands[-6 - keyCode];
      if (pressed && command != null) {
         this.game.onCommand(command);
      }

      // A release is taken too, even on an empty side.
      return true;
   }

   public final void paint(Graphics graphics) {
      Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setFont(font);

      for (int side = 0; side < 2; ++side) {
         if (this.commands[side] == null) {
            continue;
         }

         int anchor = side == 0 ? Graphics.BOTTOM | Graphics.LEFT : Graphics.BOTTOM | Graphics.RIGHT;
         int x = side == 0 ? 2 : GameMIDlet.screenWidth - 2;
         int y = GameMIDlet.screenHeight - 2;
         if (this.icons[side] != null) {
            graphics.drawImage(this.icons[side], x, y, anchor);
         } else {
            String label = this.commands[side].getLabel();
            int width = font.stringWidth(label) + 4;
            graphics.setColor(0);
            // A black box 4 pixels wider than the label keeps it readable over the game.
            graphics.fillRect(side == 0 ? 0 : GameMIDlet.screenWidth - width, GameMIDlet.screenHeight - font.getHeight() - 2, width, font.getHeight() + 2);
            graphics.setColor(0xffffff);
            graphics.drawString(label, x, y, anchor);
         }
      }
   }

   private int sideOf(Command command) {
      int type = command.getCommandType();
      return type == Command.BACK || type == Command.EXIT || type == Command.CANCEL || type == Command.STOP ? 0 : 1;
   }
}
