/*
 * Plays level 0 by key presses, from a fresh phone in each test. Number keys walk in the direction
 * of their place around 5, the 5 key fires or pages a dialogue, 0 draws or holsters the weapon and
 * # holds the map. The states seen are 1 while loading, 3 and then 5 at the opening, 2 in play, 9
 * on completion, 13 when the hero falls and 14 while the map is held. Entity arrays are changed in
 * place to set up the health or position each check needs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;

import org.junit.Test;

/** A new game loads level 0 and plays it through, each job through the running MIDlet. */
public class StoryTest {
   private Phone phone = Phone.start();

   private TileMapView world() {
      return (TileMapView) Phone.get(this.phone.game, "world");
   }

   /** From the start: the door trigger, through the door, into the guard room with its dialogue. */
   private void enterTheGuardRoom() {
      this.phone.newGame();
      this.phone.walkTo(9, 6);
      this.phone.closeDialogue();
      this.phone.walkTo(10, 6);
      this.phone.walkTo(12, 6);
      this.phone.walkTo(15, 6);
      // The walk to 17, 6 returns false when the guard room's dialogue opens, which is then paged
      // through.
      if (!this.phone.walkTo(17, 6)) {
         this.phone.closeDialogue();
      }
   }

   @Test
   public void newGameShowsTheBriefingOpensTheMapAndPagesTheOpeningDialogue() {
      this.phone.press(Phone.FIRE);
      // counters[8] reads 13 once level 0 has been read, still in state 1.
      this.phone.until("the level is read", () -> this.phone.state() == 1 && this.phone.game.counters[8] == 13);
      this.phone.until("the briefing", () -> Phone.get(this.phone.game, "briefingTitleLines") != null);
      assertEquals("The Yard", ((String[]) Phone.get(this.phone.game, "briefingTitleLines"))[0]);
      this.phone.until("the black edges", () -> this.phone.state() == 3);
      this.phone.until("the opening dialogue", () -> this.phone.state() == 5);
      assertEquals(78, Phone.get(this.phone.game, "messageId")); // Nico, portrait 3
      assertEquals(Resources.getText(15), Dialog.lastText);
      // The test waits 650 ms before pressing 5, the same pause Phone.closeDialogue leaves.
      this.phone.sleep(650);
      this.phone.press(53);
      assertEquals(79, Phone.get(this.phone.game, "messageId")); // Vera
      this.phone.closeDialogue();
      assertEquals(100, Phone.health(this.phone.entity(1)));
      assertEquals(10, this.phone.entity(1)[4] & 0xffff); // holstered: the HUD shows no weapon yet
   }

   @Test
   public void theHeroWalksEightWaysStopsAtWallsHolstersAndHoldsTheMap() {
      this.phone.newGame();
      // Each key is held for 250 ms plus hold's own 120 ms, and only the sign of the move is
      // checked.
      int[] keys = {50, 51, 54, 57, 56, 55, 52, 49};
      int[][] moves = {{-1, -1}, {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}};
      for (int i = 0; i < keys.length; ++i) {
         int[] hero = this.phone.entity(1);
         int x = hero[1];
         int y = hero[2];
         this.phone.hold(keys[i]);
         this.phone.sleep(250);
         this.phone.release(keys[i]);
         assertEquals("key " + (char) keys[i], moves[i][0], Integer.signum(hero[1] - x));
         assertEquals("key " + (char) keys[i], moves[i][1], Integer.signum(hero[2] - y));
      }

      // The start room's left wall stands at x 2.
      this.phone.hold(49);
      // Held for 2.5 s to the left, the hero ends at column 3, against that wall.
      this.phone.sleep(2500);
      this.phone.release(49);
      assertEquals(3, this.phone.heroX());
      // Key 0 toggles word 4's low half between 10 and 0.
      this.phone.press(48);
      assertEquals(0, this.phone.entity(1)[4] & 0xffff);
      this.phone.press(48);
      assertEquals(10, this.phone.entity(1)[4] & 0xffff);
      // Holding # shows state 14, and releasing it returns to play.
      this.phone.hold(35);
      this.phone.settle();
      assertEquals(14, this.phone.state());
      this.phone.release(35);
      this.phone.settle();
      assertEquals(2, this.phone.state());
   }

   @Test
   public void aTriggerRegionRunsItsScriptsOnce() {
      this.phone.newGame();
      // The door cell index is row 6 * mapCols + column 11.
      int door = 6 * this.world().mapCols + 11;
      assertTrue(this.world().isBlocked(door));
      // walkTo returns false because the trigger opened a dialogue on the way.
      assertFalse(this.phone.walkTo(9, 6));
      assertEquals(5, this.phone.state());
      assertEquals(79, Phone.get(this.phone.game, "messageId"));
      this.phone.closeDialogue();
      // Closing the dialogue leaves the door open, the patrol in unit slot 1 on route 1 (bits 16
      // to 27 of word 5) and unit slot 0 as the world's objective unit.
      assertFalse(this.world().isBlocked(door));
      int[] patrol = this.phone.entity(this.phone.game.unitSlots[1]);
      assertEquals(1, (patrol[5] >> 16) & 0xfff);
      assertEquals(this.phone.game.unitSlots[0], this.world().objectiveUnit);
      // Walking off and back onto 9, 6 stays in play, so the trigger's scripts do not run a second
      // time.
      assertTrue(this.phone.walkTo(9, 4));
      assertTrue(this.phone.walkTo(9, 6));
      assertTrue(this.phone.walkTo(12, 6));
   }

   @Test
   public void gunfightInTheGuardRoom() {
      this.enterTheGuardRoom();
      // Drawn, the weapon gives the hero away: the guard raises the alarm, aims and shoots, and
      // the hearts shrink behind a red flash.
      this.phone.press(48);
      int[] hero = this.phone.entity(1);
      this.phone.until("a hit on the hero", () -> Phone.health(hero) < 100);
      assertTrue(this.phone.game.alarmed);
      assertEquals(2, Phone.get(this.phone.game, "flashColor"));
      // 5 fires at the guard in front: it staggers back, loses health and at last falls.
      int[] guard = this.phone.entity(this.phone.game.unitSlots[0]);
      while ((guard[0] & 0xff0000) != 0) {
         // The hero's health is reset to 100 before each shot, so the guard's return fire cannot
         // end the fight.
         hero[0] = hero[0] & ~0xff00 | 100 << 8;
         this.phone.press(53);
      }

      // Each hit slid it back at the weapon's knock-back speed.
      assertEquals(this.phone.game.tierStats[0][4], guard[6]);
      assertEquals(0, Phone.health(guard));
   }

   @Test
   public void theMedkitHeals() {
      this.phone.newGame();
      this.phone.walkTo(9, 6);
      this.phone.closeDialogue();
      int[] hero = this.phone.entity(1);
      // Health 60 plus the kit's 25 gives 85, and flashColor 1 marks the heal, where a hit gave 2.
      hero[0] = hero[0] & ~0xff00 | 60 << 8;
      this.phone.walkTo(10, 6);
      this.phone.walkTo(12, 6);
      this.phone.walkTo(14, 11);
      assertEquals(85, Phone.health(hero));
      assertEquals(1, Phone.get(this.phone.game, "flashColor"));
      // No entity of type 26, the medkit, is left on cell 14, 11.
      for (int unit = this.world().occupantAt(11 * this.world().mapCols + 14); unit != 0; unit = this.world().nextUnitAt(unit)) {
         assertTrue((this.phone.entity(unit)[0] & 0xff) != 26);
      }
   }

   @Test
   public void reachingTheObjectiveCompletesTheLevelAndSavesTheNext() throws Exception {
      this.enterTheGuardRoom();
      for (int slot = 0; slot < 2; ++slot) {
         int[] guard = this.phone.entity(this.phone.game.unitSlots[slot]);
         // Both guards are left at one health point, so a single hit fells each.
         guard[0] = guard[0] & ~0xff00 | 1 << 8;
      }

      // Both guards' deaths run the objective script; the count of two completes the level.
      int[] hero = this.phone.entity(1);
      while (this.phone.state() == 2) {
         int[] guard = this.phone.entity(this.phone.game.unitSlots[0]);
         if ((guard[0] & 0xff0000) == 0) {
            guard = this.phone.entity(this.phone.game.unitSlots[1]);
         }

         hero[0] = hero[0] & ~0xff00 | 100 << 8;
         // The hero steps with key 56 while the guard is more than one cell below (8192 = 1 <<
         // 13), otherwise with key 57, then fires.
         this.phone.step(guard[2] > hero[2] + 8192 ? 56 : 57);
         this.phone.press(53);
         this.phone.settle();
      }

      assertEquals(9, this.phone.state());
      this.phone.until("the title", () -> (Integer) Phone.get(this.phone.game, "endTimer") > 2000);
      assertArrayEquals(new String[]{"Level complete"}, (String[]) Phone.get(this.phone.game, "titleLines"));
      assertArrayEquals(new String[]{"", "Press 5"}, (String[]) Phone.get(this.phone.game, "subtitleLines"));
      // Record s now starts with 1, the next level, and after 5 counters[7] is 1 while that level
      // loads.
      assertEquals(1, Settings.openRecord("s").readByte());
      this.phone.press(53);
      this.phone.until("the next level loads", () -> this.phone.state() == 1);
      assertEquals(1, this.phone.game.counters[7]);
   }

   @Test
   public void aFallenHeroReloadsTheLevelFromTheSave() {
      this.enterTheGuardRoom();
      int[] hero = this.phone.entity(1);
      hero[0] = hero[0] & ~0xff00 | 1 << 8;
      // Health 1 and a drawn weapon let the guard's first shot fell the hero, giving state 13.
      this.phone.press(48);
      this.phone.until("the hero falls", () -> this.phone.state() == 13);
      this.phone.until("the title", () -> (Integer) Phone.get(this.phone.game, "endTimer") > 2000);
      assertArrayEquals(new String[]{"Mission failed"}, (String[]) Phone.get(this.phone.game, "titleLines"));
      this.phone.press(53);
      // Pressing 5 reloads from the save: progress stays 0, health is 100 again and the hero is
      // back at column 5.
      this.phone.until("the level reloads", () -> this.phone.state() == 5);
      assertEquals(0, this.phone.game.counters[7]);
      assertEquals(100, Phone.health(this.phone.entity(1)));
      assertEquals(5, this.phone.heroX());
   }

   @Test
   public void backOpensTheGameMenuResumeReturnsAndContinueLoadsTheSave() throws Exception {
      this.phone.newGame();
      // Moving off the start lets the position after Resume be compared.
      this.phone.walkTo(7, 7);
      this.phone.press(Phone.LEFT_SOFT);
      this.phone.until("the game menu", () -> GameMIDlet.menu.isOpen());
      assertEquals(2, Phone.get(GameMIDlet.menu, "screen"));
      assertEquals(0, Phone.get(GameMIDlet.menu, "cursor")); // Resume
      this.phone.press(Phone.FIRE);
      assertFalse(GameMIDlet.menu.isOpen());
      assertEquals(2, this.phone.state());
      assertEquals(7, this.phone.heroX());
      assertEquals(7, this.phone.heroY());
      // A save of progress 2, as two completed levels leave it; then Main menu, Exit, a new start.
      DataOutputStream save = Settings.createRecord("s");
      save.writeByte(2);
      Settings.closeRecord();
      this.phone.press(Phone.LEFT_SOFT);
      this.phone.until("the game menu", () -> GameMIDlet.menu.isOpen());
      this.phone.press(Phone.UP);
      this.phone.press(Phone.FIRE);
      this.phone.press(Phone.UP);
      this.phone.hold(Phone.FIRE);
      this.phone.until("the end", () -> Phone.get(this.phone.game, "thread") == null);
      this.phone = Phone.restart();
      assertEquals(0, Settings.getMenuFlag(8));
      assertEquals(1, Settings.getMenuFlag(6));
      assertEquals(1, Phone.get(GameMIDlet.menu, "cursor")); // Continue
      this.phone.press(Phone.FIRE);
      // counters[8] leaves -1 once the saved level has been read.
      this.phone.until("the saved level loads", () -> this.phone.state() == 1 && this.phone.game.counters[8] != -1);
      assertEquals(2, this.phone.game.counters[7]);
   }
}
