/*
 * Checks the game's inner rules by reading and calling its private fields and methods through
 * Phone's reflection helpers. While state is changed by hand, the test synchronizes on the Family
 * instance so the loop stays out, as Phone.call also does. Most tests start a new game so level 0
 * is loaded, set up entities, scripts or records, then call one method such as runScript,
 * updateWorld, damageEntity or the save methods. Two tests call TileMapView methods directly on
 * hand-built bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;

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
      // Unit slots 0 to 3 hold entity types 2, 3, 3 and 7, read from the low byte of word 0.
      for (int slot = 0; slot < 4; ++slot) {
         assertEquals(types[slot], this.unit(slot)[0] & 0xff);
      }

      assertEquals(10, this.unit(0)[4] & 0xffff);
      // allySlot names the same entity as unit slot 3, which damageEntity spares in the healing
      // test.
      assertEquals(game.unitSlots[3], Phone.get(game, "allySlot"));
      // spawnTable[1][1] is 8 << 13, cell 8 in the fixed point used for positions, where cell =
      // value >> 13.
      assertEquals(8 << 13, game.spawnTable[1][1]);
      // Cells are indexed row * 30 + column on level 0's 30-column map, so 5 * 30 + 9 is column 9
      // of row 5.
      assertEquals(2, this.world().cellKind(5 * 30 + 9));
      assertEquals(7, this.world().cellKind(8 * 30 + 18));
      // The door at row 6, column 11 starts blocked; StoryTest shows the trigger at 9, 6 opening
      // it.
      assertTrue(this.world().isBlocked(6 * 30 + 11));
      assertTrue(this.world().isBlocked(4 * 30 + 23));
      assertFalse(this.world().isBlocked(6 * 30 + 16));
      // kinds[id] is the kind stored in word 0 of script id for ids 1 to 7; index 0 is a
      // placeholder that the loop skips.
      int[] kinds = {-1, 0, 2, 0, 4, 1, 6, 0};
      for (int id = 1; id < kinds.length; ++id) {
         assertEquals(kinds[id], game.scripts[id][0]);
      }

      assertEquals(3, game.scripts[10][0]);
      assertEquals(game.unitSlots[0], game.objectiveUnits[0]);
   }

   @Test
   public void scriptKindsCountRemoveAndArm() {
      this.phone.newGame();
      Family game = this.phone.game;
      // Each hand-made script is its kind in word 0 followed by its arguments.
      game.scripts[40] = new int[]{5, 14, 11};
      game.scripts[41] = new int[]{7, 2};
      game.scripts[42] = new int[]{3, 2};
      game.scripts[43] = new int[]{3, 1};
      game.scripts[44] = new int[]{3, 0};
      // Kind 5 with 14, 11 empties cell 11 * 30 + 14, so its arguments read as column, then row.
      this.phone.call("runScript", 40);
      assertEquals(0, this.world().occupantAt(11 * 30 + 14));
      // Kind 7 with 2 sets entity 1's word 4 to 2 in both halves, 0x20002.
      this.phone.call("runScript", 41);
      assertEquals(2 | 2 << 16, game.entities[1][4]);
      this.phone.call("runScript", 42);
      assertTrue((Boolean) Phone.get(game, "hasItem"));
      // Kind 3 with 0 sets counters[5] to 1 and asks for state 2.
      this.phone.call("runScript", 44);
      assertEquals(1, game.counters[5]);
      assertEquals(2, Phone.get(game, "nextState"));
      // With counters[1] at 2, kind 3 with 1 asks for state 2 on the first call and for state 13
      // on the second; 13 is the state a fallen hero reaches in StoryTest.
      game.counters[1] = 2;
      this.phone.call("runScript", 43);
      assertEquals(2, Phone.get(game, "nextState"));
      this.phone.call("runScript", 43);
      assertEquals(13, Phone.get(game, "nextState"));
   }

   @Test
   public void everyRowOfATallViewGetsItsFirstColumn() throws Exception {
      this.phone.newGame();
      TileMapView world = this.world();
      int[] spans = (int[]) Phone.get(world, "rowSpans");
      // computeSpans is private, so it is reached by reflection with its four int parameters.
      Method computeSpans = TileMapView.class.getDeclaredMethod("computeSpans", int.class, int.class, int.class, int.class);
      computeSpans.setAccessible(true);
      synchronized (this.phone.game) {
         // 240 px down the middle of the 30 x 30 map (paint's range is taller): 24 rows.
         Arrays.fill(spans, -1);
         // Spans are filled with -1 first, so any row that computeSpans skips stays negative and
         // fails the check below. rowSpans holds two ints per row, the first at row << 1.
         computeSpans.invoke(world, 280, 30, 40, 240);
         int first = (Integer) Phone.get(world, "spanFirst");
         int last = (Integer) Phone.get(world, "spanLast");
         assertTrue(last - first > 24);
         for (int row = first; row <= last; ++row) {
            assertTrue("row " + row, spans[row << 1] >= 0);
         }
      }
   }

   @Test
   public void spriteFramesMirrorAndEarlierPalettesAreSkippedWhole() throws Exception {
      // One row of a 4-bit frame 8 px wide: 1 2 3 4 5 6 7 8 becomes 8 7 6 5 4 3 2 1.
      byte[] png = new byte[61];
      // The offsets follow the PNG layout: the width's low byte at 19, height 1 at 23, bit depth 4
      // at 24 and palette colour type 3 at 25. The four pixel bytes are read back from 49.
      png[19] = 8;
      png[23] = 1;
      png[24] = 4;
      png[25] = 3;
      System.arraycopy("IDAT".getBytes(), 0, png, 37, 4);
      System.arraycopy(new byte[]{0x12, 0x34, 0x56, 0x78}, 0, png, 49, 4);
      this.world().mirrorPng(png, 0);
      // With two 4-bit pixels per byte, mirroring reverses the byte order and swaps the nibbles,
      // so 0x12 at the start becomes 0x21 at the end.
      assertArrayEquals(new byte[]{(byte) 0x87, 0x65, 0x43, 0x21}, Arrays.copyOfRange(png, 49, 53));
      // Entry 0 has 256 colours (count 0) and 200 alpha values; entry 1 is one white colour.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(1);
      out.writeByte(0);
      out.write(new byte[512 + 4]);
      out.writeByte(200);
      out.write(new byte[200 + 4]);
      out.writeByte(0);
      out.writeByte(1);
      out.writeShort(0xffff);
      out.writeInt(0x01020304);
      // The bytes go straight into Resources' private cache under /999.bin, so loadPalette(999, 1)
      // reads them with no file.
      Field cache = Resources.class.getDeclaredField("cache");
      cache.setAccessible(true);
      ((Hashtable) cache.get(null)).put("/999.bin", bytes.toByteArray());
      // Entry 1 comes back as a PLTE chunk: length 3, the tag, colour 0xffff as 248, 252, 248
      // (each 5-6-5 field shifted up to 8 bits), then its four trailing bytes. Getting it requires
      // skipping entry 0's 512 + 4 colour bytes and 200 + 4 alpha bytes.
      assertArrayEquals(new byte[]{0, 0, 0, 3, 80, 76, 84, 69, (byte) 248, (byte) 252, (byte) 248, 1, 2, 3, 4},
            this.world().loadPalette(999, 1));
   }

   @Test
   public void aFleeingUnitRunsOnlyItsOwnClockFaster() {
      this.phone.newGame();
      int[] fleeing = this.unit(0);
      int[] walking = this.unit(1);
      synchronized (this.phone.game) {
         // The third byte of word 0 is set to 0xb for the fleeing unit and to 0x9 for the walking
         // one. Word 10 packs cell x, cell y and a countdown of 5000 in the top half.
         fleeing[0] = fleeing[0] & ~0xff0000 | 0xb0000;
         fleeing[10] = fleeing[1] >> 13 | (fleeing[2] >> 13) << 8 | 5000 << 16;
         walking[0] = walking[0] & ~0xff0000 | 0x90000;
         walking[10] = walking[1] >> 13 | (walking[2] >> 13) << 8 | 5000 << 16;
         // After one 100 update, the fleeing unit's countdown falls by 200 to 4800 and the walking
         // unit's by 100 to 4900.
         this.phone.call("updateWorld", 100);
      }

      assertEquals(4800, fleeing[10] >>> 16);
      assertEquals(4900, walking[10] >>> 16);
   }

   @Test
   public void healingStopsAtTheMaximumDamageStunsAndSparesTheAlly() {
      this.phone.newGame();
      int[] hero = this.phone.entity(1);
      // The medkit heals 25 up to the maximum and is used up only when it healed.
      this.phone.walkTo(9, 6);
      // The door trigger opens a dialogue that must be paged before walking on.
      this.phone.closeDialogue();
      this.phone.walkTo(10, 6);
      this.phone.walkTo(12, 6);
      this.phone.walkTo(14, 10);
      this.phone.walkTo(14, 11);
      assertEquals(100, Phone.health(hero));
      this.phone.walkTo(14, 10);
      // Health is bits 8 to 15 of word 0; 90 plus the kit's 25 stops at 100.
      hero[0] = hero[0] & ~0xff00 | 90 << 8;
      this.phone.walkTo(14, 11);
      assertEquals(100, Phone.health(hero));
      int guard = this.phone.game.unitSlots[0];
      // The guard hits the hero for 30: 100 becomes 70.
      this.phone.call("damageEntity", guard, 1, 30, false);
      assertEquals(70, Phone.health(hero));
      this.phone.call("damageEntity", guard, 1, 30, false); // still stunned by the first blow
      assertEquals(70, Phone.health(hero));
      // The hero's 50 against the ally in slot 3 leaves it at 100.
      this.phone.call("damageEntity", 1, this.phone.game.unitSlots[3], 50, false);
      assertEquals(100, Phone.health(this.unit(3)));
      // The guard, at 40 before, drops to 30, its third byte becomes 6 and the alarm is raised.
      this.phone.call("damageEntity", 1, guard, 10, false);
      assertEquals(30, Phone.health(this.unit(0)));
      assertEquals(0x60000, this.unit(0)[0] & 0xff0000);
      assertTrue(this.phone.game.alarmed);
   }

   @Test
   public void theSaveRecordHoldsTheProgressAndShowsContinue() throws Exception {
      Family game = this.phone.game;
      // With no record s, loadSave leaves progress in counters[7] at 0 and menu flag 8 at 1.
      this.phone.call("loadSave");
      assertEquals(0, game.counters[7]);
      assertEquals(1, Settings.getMenuFlag(8));
      game.counters[7] = 3;
      // writeSave stores counters[7] as the first byte of record s, sets flag 7 and clears menu
      // flag 8.
      this.phone.call("writeSave");
      assertEquals(1, Settings.getFlag(7));
      assertEquals(0, Settings.getMenuFlag(8));
      DataInputStream save = Settings.openRecord("s");
      assertEquals(3, save.readByte());
      game.counters[7] = 0;
      this.phone.call("loadSave");
      assertEquals(3, game.counters[7]);
      // resetProgress empties the save, so loading again gives 0, with both menu flags back at 1.
      this.phone.call("resetProgress");
      this.phone.call("loadSave");
      assertEquals(0, game.counters[7]);
      assertEquals(1, Settings.getMenuFlag(8));
      assertEquals(1, Settings.getMenuFlag(6));
   }
}
