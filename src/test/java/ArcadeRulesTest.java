import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The arcade spawners: a guard spawner refills its team ever faster, the medkit one ever slower. */
public class ArcadeRulesTest {
   private Phone phone = Phone.start();

   @Test
   public void spawnersRefillTheirTeamsAtTheirPace() {
      this.phone.press(Phone.DOWN);
      this.phone.press(Phone.FIRE);
      this.phone.until("the arcade", () -> this.phone.state() == 2);
      Family game = this.phone.game;
      int[] spawners = (int[]) Phone.get(game, "spawnerSlots");
      int[] guards = this.phone.entity(spawners[1]);
      int[] medkits = this.phone.entity(spawners[3]);
      // The high 16 bits of field 4 hold the spawner's interval in ms. It starts at 4000 and drops
      // 1000 with each guard: 4000, 3000, 2000.
      assertEquals(4000, guards[4] >>> 16);
      this.phone.until("a guard", () -> game.unitSlots[1] != 0);
      int[] first = this.phone.entity(game.unitSlots[1]);
      assertEquals(3, first[0] & 0xff);
      assertEquals(2, first[5] >> 16 & 0xfff); // the spawner's route
      assertEquals(3000, guards[4] >>> 16);
      // A fallen guard is replaced from the same spawner, sooner than before.
      this.phone.call("damageEntity", 1, game.unitSlots[1], 500, false);
      this.phone.until("a new guard", () -> game.unitSlots[1] != 0 && this.phone.entity(game.unitSlots[1]) != first);
      assertNotSame(first, this.phone.entity(game.unitSlots[1]));
      assertEquals(2000, guards[4] >>> 16);
      // The medkit spawner lays a medkit after ten seconds and waits a second longer next time.
      int cell = medkits[5] & 0xffff;
      TileMapView world = (TileMapView) Phone.get(game, "world");
      // The interval reads 11000 once the first medkit has been laid after 10000.
      this.phone.until("a medkit", () -> (medkits[4] >>> 16) == 11000);
      boolean found = false;
      for (int unit = world.occupantAt(cell); unit != 0; unit = world.nextUnitAt(unit)) {
         // A cell can hold several units, chained through nextUnitAt; type 26 is the medkit.
         found |= (this.phone.entity(unit)[0] & 0xff) == 26;
      }

      assertTrue(found);
      // A countdown that runs out while the hero stands by keeps the interval and waits for him
      // to go; then the guard comes at once.
      int[] hero = this.phone.entity(1);
      int[] second = this.phone.entity(game.unitSlots[1]);
      // Holding the game's lock keeps the edits, the update and the hero's return in one step.
      synchronized (game) {
         int heroX = hero[1];
         int heroY = hero[2];
         // Zeroing bits 16 to 23 marks the guard fallen, so the spawner wants to refill its slot.
         second[0] &= ~0xff0000;
         // The low 16 bits are the countdown; 50 ms runs out inside the 100 ms update.
         guards[4] = guards[4] & ~0xffff | 50;
         // The hero stands on the spawner's own cell while the countdown ends.
         hero[1] = guards[1];
         hero[2] = guards[2];
         this.phone.call("updateWorld", 100);
         hero[1] = heroX;
         hero[2] = heroY;
      }

      // The interval stays at 2000 and the fallen guard keeps the slot, because nothing spawned.
      assertEquals(2000, guards[4] >>> 16);
      assertSame(second, this.phone.entity(game.unitSlots[1]));
      this.phone.until("the next guard", () -> game.unitSlots[1] != 0 && this.phone.entity(game.unitSlots[1]) != second);
   }
}
