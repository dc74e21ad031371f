/*
 * Plays whole levels through the emulated phone. continueAt writes a save at the chosen progress
 * and restarts into it, walk and shootDown drive the hero, and assertCompleted checks both the end
 * state and the save. JUnit builds a new instance for each test, so the field initialiser gives
 * every test a fresh phone with empty record stores. The last two tests also check what a restart
 * wipes or keeps.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Levels 1 to 6, the bomb, the ending and the arcade, through the running MIDlet. */
public class CampaignTest {
   private Phone phone = Phone.start();

   /**
    * Resolves a unit slot through unitSlots to its entity array, which is the game's live array,
    * so what the test writes reaches the game.
    */
   private int[] unit(int slot) {
      return this.phone.entity(this.phone.game.unitSlots[slot]);
   }

   /**
    * settle first waits for any requested state to take effect. Then state 9 and a first save byte
    * of level + 1 show that the level both ended and advanced the save; completing level 3, for
    * example, leaves 4 in record s.
    */
   private void assertCompleted(int level) throws Exception {
      this.phone.settle();
      assertEquals(9, this.phone.state());
      assertEquals(level + 1, Settings.openRecord("s").readByte());
   }

   @Test
   public void levelsOneToFiveLoadFromContinueAndCanBeCompleted() throws Exception {
      // Level 1: through the side door to the hostage.
      this.phone = this.phone.continueAt(1);
      // counters[8] is 22 once level 1 has been read, where level 0 gives 13 in StoryTest.
      assertEquals(22, this.phone.game.counters[8]);
      // The cells are x, y pairs walked in order, and walk pages through any dialogue met on the
      // way.
      this.phone.walk(4, 12, 5, 11, 7, 11, 12, 11, 14, 11);
      this.assertCompleted(1);
      // Level 3: round to the far room, where the grenadier falls.
      this.phone = this.phone.continueAt(3);
      this.phone.walk(4, 6, 2, 7, 2, 12, 12, 13, 14, 13);
      // shootDown first drops the target to one health point, so a single hit fells the unit in
      // slot 0.
      this.phone.shootDown(this.unit(0));
      this.assertCompleted(3);
      // Level 4: both crates of guns go up.
      this.phone = this.phone.continueAt(4);
      this.phone.walk(7, 11, 9, 11, 11, 11);
      // Level 4's two targets are taken at entity indices 2 and 3 directly, not through unitSlots.
      this.phone.shootDown(this.phone.entity(2));
      this.phone.shootDown(this.phone.entity(3));
      this.assertCompleted(4);
      // Level 5: the ally follows to the maid.
      this.phone = this.phone.continueAt(5);
      this.phone.walk(8, 5, 8, 7, 15, 12);
      this.assertCompleted(5);
   }

   @Test
   public void theBombIsTakenPlantedAndBlowsTheFuelStore() throws Exception {
      this.phone = this.phone.continueAt(2);
      this.phone.walk(12, 7, 12, 9, 14, 12);
      assertEquals(0, this.phone.game.meterValue); // no explosives yet
      // This detour picks up the item, as hasItem then shows.
      this.phone.walk(12, 9, 12, 6, 5, 6, 4, 8);
      assertTrue((Boolean) Phone.get(this.phone.game, "hasItem"));
      // Back on the same cell, the item is used: hasItem clears and the meter starts above 9000.
      this.phone.walk(12, 7, 12, 9, 14, 12);
      assertFalse((Boolean) Phone.get(this.phone.game, "hasItem"));
      int meter = this.phone.game.meterValue;
      assertTrue(meter > 9000);
      // After walking away, the meter has counted down from the reading taken above.
      this.phone.walk(12, 9, 12, 6, 8, 4);
      assertTrue(this.phone.game.meterValue < meter);
      TileMapView world = (TileMapView) Phone.get(this.phone.game, "world");
      this.phone.until("the blast", () -> this.phone.game.meterValue == 0);
      // Once the meter reaches 0, the world's shakeUntil lies past frameTime, so the shake is
      // still running.
      assertTrue((Integer) Phone.get(world, "shakeUntil") > (Integer) Phone.get(world, "frameTime"));
      this.phone.until("the fuel store burns", () -> this.phone.state() == 9);
      this.assertCompleted(2);
   }

   @Test
   public void theLastLevelEndsTheStoryAndWipesTheSave() throws Exception {
      this.phone = this.phone.continueAt(6);
      this.phone.walk(9, 14, 12, 14);
      this.phone.shootDown(this.unit(0));
      this.assertCompleted(6);
      // The test waits until endTimer passes 2000 before pressing 53, the 5 key.
      this.phone.until("the hint", () -> (Integer) Phone.get(this.phone.game, "endTimer") > 2000);
      this.phone.press(53);
      this.phone.until("the ending", () -> this.phone.state() == 15);
      assertArrayEquals(new String[]{"The family is safe.", "The story is over.", "", "Press 5"},
            (String[]) Phone.get(this.phone.game, "titleLines"));
      this.phone.press(53);
      this.phone.until("the fade", () -> GameMIDlet.menu.isOpen());
      // After the ending, menu flags 6 and 8 are back at 1, as on a phone with no save, and record
      // s is empty.
      assertEquals(1, Settings.getMenuFlag(6));
      assertEquals(1, Settings.getMenuFlag(8));
      assertEquals(0, Settings.openRecord("s").available());
   }

   @Test
   public void theArcadeCountsKillsEndsInTheScoreBoxAndKeepsTheBest() {
      // DOWN from the starting cursor on New game moves to Arcade, and state 2 is play.
      this.phone.press(Phone.DOWN);
      this.phone.press(Phone.FIRE);
      this.phone.until("the arcade", () -> this.phone.state() == 2);
      Family game = this.phone.game;
      assertTrue(game.arcadeMode);
      assertEquals(5, this.phone.heroX());
      assertEquals(24, this.phone.heroY());
      int meter = game.meterValue;
      // The meter starts just below 180000 here; it is read again after the kills to show it
      // drains.
      assertTrue(meter > 170000 && meter <= 180000);
      // The spawners bring guards; each kill scores 100, then 110.
      this.phone.until("a guard", () -> game.unitSlots[1] != 0);
      // damageEntity(1, target, 500, false) runs between frames; 500 exceeds any 8-bit health
      // value, so one call kills.
      this.phone.call("damageEntity", 1, game.unitSlots[1], 500, false);
      assertEquals(100, Phone.get(game, "score"));
      this.phone.until("a second guard", () -> game.unitSlots[2] != 0);
      this.phone.call("damageEntity", 1, game.unitSlots[2], 500, false);
      // The second kill adds 110: 100 + 110 = 210.
      assertEquals(210, Phone.get(game, "score"));
      assertTrue(game.meterValue < meter);
      // Setting the meter to 600 lets it run out quickly, and that ends the round in state 12.
      game.meterValue = 600;
      this.phone.until("the score box", () -> this.phone.state() == 12);
      // The score box text holds a literal backslash-n between its two lines.
      assertEquals("Score: 210\\nBest: 210", Dialog.lastText);
      // Its other command plays again; Back returns to the menu.
      this.phone.press(Phone.RIGHT_SOFT);
      this.phone.until("the arcade again", () -> this.phone.state() == 2);
      assertEquals(0, Phone.get(game, "score"));
      game.meterValue = 600;
      this.phone.until("the score box", () -> this.phone.state() == 12);
      assertEquals("Score: 0\\nBest: 210", Dialog.lastText);
      this.phone.press(Phone.LEFT_SOFT);
      this.phone.until("the menu", () -> GameMIDlet.menu.isOpen());
      // UP then FIRE picks Main menu; UP then a held FIRE picks Exit, as in Phone.continueAt.
      this.phone.press(Phone.UP);
      this.phone.press(Phone.FIRE); // Main menu
      this.phone.press(Phone.UP);
      this.phone.hold(Phone.FIRE); // Exit
      this.phone.until("the end", () -> Phone.get(game, "thread") == null);
      // restart keeps the record stores, so reading bestScore 210 back shows the best score was
      // stored.
      this.phone = Phone.restart();
      assertEquals(210, Phone.get(this.phone.game, "bestScore"));
   }
}
