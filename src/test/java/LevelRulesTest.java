import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** The rules the story jobs rest on: the loader's records, the script kinds, damage, the saves. */
public class LevelRulesTest {
   private Phone phone = Phone.start();

   private TileMapView world() {
      return (TileMapView) Phone.get(this.phone.game, "world");
   }

   private int[] unit(int slot) {
      return this.phone.entity(this.phone.game.unitSlots[slot]);
   }

   @Test
   public void theLoaderPlacesLevelZerosRecords() {
      this.phone.newGame();
      Family game = this.phone.game;
      assertEquals(2, game.counters[0]);
      assertEquals(0, game.counters[1]);
      assertEquals(14, game.counters[9]);
      int[] types = {2, 3, 3, 7};
      int[][] cells = {{20, 5}, {22, 9}, {15, 20}, {4, 6}};
      for (int slot = 0; slot < 4; ++slot) {
         assertEquals(types[slot], this.unit(slot)[0] & 0xff);
      }

      assertEquals(10, this.unit(0)[4] & 0xffff);
      assertEquals(game.unitSlots[3], Phone.get(game, "heroIndex"));
      assertEquals(8 << 13, game.spawnTable[1][1]);
      assertEquals(2, this.world().cellKind(5 * 30 + 9));
      assertEquals(7, this.world().cellKind(8 * 30 + 18));
      assertTrue(this.world().isBlocked(6 * 30 + 11));
      assertTrue(this.world().isBlocked(4 * 30 + 23));
      assertFalse(this.world().isBlocked(6 * 30 + 16));
      int[] kinds = {-1, 0, 2, 0, 4, 1, 6, 0};
      for (int id = 1; id < kinds.length; ++id) {
         assertEquals(kinds[id], game.scripts[id][0]);
      }

      assertEquals(3, game.scripts[10][0]);
      assertEquals(game.unitSlots[0], game.unlocks[0]);
   }

   @Test
   public void scriptKindsCountRemoveAndArm() {
      this.phone.newGame();
      Family game = this.phone.game;
      game.scripts[40] = new int[]{5, 14, 11};
      game.scripts[41] = new int[]{7, 2};
      game.scripts[42] = new int[]{3, 2};
      game.scripts[43] = new int[]{3, 1};
      game.scripts[44] = new int[]{3, 0};
      this.phone.call("runScript", 40);
      assertEquals(0, this.world().occupantAt(11 * 30 + 14));
      this.phone.call("runScript", 41);
      assertEquals(2 | 2 << 16, game.entities[1][4]);
      this.phone.call("runScript", 42);
      assertTrue((Boolean) Phone.get(game, "hasItem"));
      this.phone.call("runScript", 44);
      assertEquals(1, game.counters[5]);
      assertEquals(2, Phone.get(game, "nextState"));
      game.counters[1] = 2;
      this.phone.call("runScript", 43);
      assertEquals(2, Phone.get(game, "nextState"));
      this.phone.call("runScript", 43);
      assertEquals(13, Phone.get(game, "nextState"));
   }

   @Test
   public void healingStopsAtTheMaximumDamageStunsAndSparesTheAlly() {
      this.phone.newGame();
      int[] hero = this.phone.entity(1);
      // The medkit heals 25 up to the maximum and is used up only when it healed.
      this.phone.walkTo(9, 6);
      this.phone.closeDialogue();
      this.phone.walkTo(10, 6);
      this.phone.walkTo(12, 6);
      this.phone.walkTo(14, 10);
      this.phone.walkTo(14, 11);
      assertEquals(100, Phone.health(hero));
      this.phone.walkTo(14, 10);
      hero[0] = hero[0] & ~0xff00 | 90 << 8;
      this.phone.walkTo(14, 11);
      assertEquals(100, Phone.health(hero));
      int guard = this.phone.game.unitSlots[0];
      this.phone.call("stepEntity", guard, 1, 30, false);
      assertEquals(70, Phone.health(hero));
      this.phone.call("stepEntity", guard, 1, 30, false); // still stunned by the first blow
      assertEquals(70, Phone.health(hero));
      this.phone.call("stepEntity", 1, this.phone.game.unitSlots[3], 50, false);
      assertEquals(100, Phone.health(this.unit(3)));
      this.phone.call("stepEntity", 1, guard, 10, false);
      assertEquals(30, Phone.health(this.unit(0)));
      assertEquals(0x60000, this.unit(0)[0] & 0xff0000);
      assertTrue(this.phone.game.alarmed);
   }

   @Test
   public void theSaveRecordHoldsTheProgressAndShowsContinue() throws Exception {
      Family game = this.phone.game;
      this.phone.call("loadSave");
      assertEquals(0, game.counters[7]);
      assertEquals(1, Settings.getMenuFlag(8));
      game.counters[7] = 3;
      this.phone.call("writeSave");
      assertEquals(1, Settings.getFlag(7));
      assertEquals(0, Settings.getMenuFlag(8));
      DataInputStream save = Settings.openRecord("s");
      assertEquals(3, save.readByte());
      game.counters[7] = 0;
      this.phone.call("loadSave");
      assertEquals(3, game.counters[7]);
      this.phone.call("resetProgress");
      this.phone.call("loadSave");
      assertEquals(0, game.counters[7]);
      assertEquals(1, Settings.getMenuFlag(8));
      assertEquals(1, Settings.getMenuFlag(6));
   }
}
