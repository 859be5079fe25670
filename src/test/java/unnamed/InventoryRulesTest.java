/*
 * Tests Inventory and Item directly, without starting the emulator. Stacking, equipment kept one
 * per slot, refusal when the bag is full and removal by id or by selected slot are checked against
 * a small bag. The enhancement cap and wash are checked on a lone item.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The bag's rules (Inventory, Item) and an item's enhancement cap and wash, without a game. */
public class InventoryRulesTest {
   static Item item(int id, int type) {
      Item it = new Item();
      it.id = id;
      it.type = type;
      return it;
   }

   static Inventory bag(int capacity) {
      Inventory b = new Inventory();
      b.init(0, capacity, 4, 1, 16, 16);
      return b;
   }

   @Test
   public void stacksByIdEquipmentApartCopiesStored() {
      Inventory b = bag(4);
      Item potion = item(0, 0);
      // add returns true only when the item found no room. Stacking, placing in a free slot, null
      // and a default Item all give false.
      assertFalse(b.add(potion));
      potion.count = 2;
      assertFalse(b.add(potion));
      // The slot already holds 1 + 2 = 3. Changing the added object's count to 50 afterwards does
      // not reach the bag.
      potion.count = 50;   // the bag holds copies
      assertEquals(3, b.slots[0].count);
      assertEquals(-1, b.slots[1].id);
      // Type-4 items do not stack. The two swords take slots 1 and 2 with count 1 each, and
      // countById sums them to 2.
      assertFalse(b.add(item(19, 4)));
      assertFalse(b.add(item(19, 4)));
      assertEquals(19, b.slots[2].id);
      assertEquals(1, b.slots[2].count);
      assertEquals(2, b.countById(19));
      assertFalse(b.add(null));
      assertFalse(b.add(new Item()));
      assertEquals(-1, b.slots[3].id);
   }

   @Test
   public void fullBagRefusesNewButStacks() {
      Inventory b = bag(2);
      b.add(item(0, 0));
      b.add(item(19, 4));
      // The two slots are taken, so item 20 is refused and not stored.
      assertTrue(b.add(item(20, 4)));
      assertFalse(b.hasRoomFor(item(11, 3)));
      // An id already in the bag still has room, because it stacks onto its slot.
      assertTrue(b.hasRoomFor(item(0, 0)));
      assertFalse(b.add(item(0, 0)));
      assertEquals(2, b.countById(0));
      assertEquals(0, b.countById(20));
   }

   @Test
   public void removalTakesOneAndEmptiesTheSlot() {
      Inventory b = bag(4);
      Item potion = item(0, 0);
      potion.count = 2;
      b.add(potion);
      b.add(item(11, 3));
      b.add(item(19, 4));
      // consume takes one of the given id: 2, then 1, then none.
      b.consume(0);
      assertEquals(1, b.countById(0));
      b.consume(0);
      assertFalse(b.contains(0));
      // An emptied slot keeps an Item object whose id is -1; it is not set to null.
      assertNotNull(b.slots[0]);
      assertEquals(-1, b.slots[0].id);
      b.consume(0);   // none left: nothing happens
      // removeSelected and takeSelected act on the slot at selectedIndex, and takeSelected returns
      // the Item it took.
      b.selectedIndex = 1;
      b.removeSelected();
      assertFalse(b.contains(11));
      b.selectedIndex = 2;
      Item sword = b.takeSelected();
      assertEquals(19, sword.id);
      assertEquals(-1, b.slots[2].id);
   }

   @Test
   public void enhanceStopsAtTenWashResets() {
      Item sword = item(19, 4);
      sword.baseValue = 12;
      Item stone = item(2, 1);
      stone.baseValue = 3;
      // Twelve enhances with a base-3 stone stop at level 10 with bonus 10*3 = 30, and baseValue
      // stays 12.
      for (int i = 0; i < 12; i++) {
         sword.enhance(stone);
      }
      assertEquals(10, sword.level);
      assertEquals(30, sword.bonusValue);
      assertEquals(12, sword.baseValue);
      // A failure at the cap leaves level and bonus as they are; the wash then zeroes both.
      sword.onEnhanceFailure(stone);
      assertEquals(10, sword.level);
      assertEquals(30, sword.bonusValue);
      sword.resetEnhance(stone);
      assertEquals(0, sword.level);
      assertEquals(0, sword.bonusValue);
      assertEquals(12, sword.baseValue);
   }
}
