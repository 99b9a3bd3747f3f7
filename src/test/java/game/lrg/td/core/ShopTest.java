/*
 * Opens the shop through MenuTest.open(5, 15) and taps its tabs and cells at screen coordinates. A
 * tab's x is 162 + 98 times the category, so 260 is category 1, weapons. Two taps on the same cell
 * first select it and then try to buy. That opens either a confirmation whose title ends with the
 * price or a prompt when gold is short.
 */
package game.lrg.td.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The shop: six category tabs over a strip of cells 110 px apart; a tap selects a cell and
 * a second tap on it buys. Buying gold from the "not enough gold" prompt is PurchaseTest's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {
    /** The item type each category lists (category 0 lists units 3..11). */
    static final byte[] TYPES = {0, 4, 36, 6, 5, 37};

    @Test
    public void categoriesListTheirKindAndATapSelects() throws Exception {
        toShop();
        BattleScene2 shop = MenuTest.screen();
        // Counting down ends on category 0, the units, which the cell tap below relies on.
        for (int category = 5; category >= 0; category--) {
            Host.tap(162 + 98 * category, 30);
            assertEquals(category, shop.shopCategory);
            if (category > 0) {
                assertEquals(TYPES[category], shop.selectedItem.type);
            }
        }
        Host.tap(cell(1), 226);
        assertEquals(1, shop.shopIndex);
        // Cell 1 of category 0 is unit 4, because that category starts at unit 3.
        assertSame(GameCanvas.units.elementAt(4), shop.selectedUnit);
        Host.shot("shop");
    }

    @Test
    public void aSecondTapBuysWithEnoughGold() throws Exception {
        toShop();
        Host.tap(260, 30); // weapons
        Item item = (Item) GameCanvas.equipmentList.elementAt(1);
        // Fifty above the price, so exactly 50 must remain after the purchase.
        GameCanvas.gold = item.price + 50;
        Host.tap(cell(1), 226);
        Host.tap(cell(1), 226);
        assertTrue(shadowOf(Host.dialog()).getTitle().toString().endsWith(item.price + "。"));
        Host.answer(true);
        Host.idle(300);
        assertEquals(50, GameCanvas.gold);
        assertTrue(item.owned);
        assertTrue(GameCanvas.equippedWeapons.contains(item));
        assertFalse(BattleScene2.purchasePending);
    }

    @Test
    public void withoutEnoughGoldTheGoldPromptOpens() throws Exception {
        toShop();
        Host.tap(260, 30);
        Item item = (Item) GameCanvas.equipmentList.elementAt(2);
        GameCanvas.gold = item.price - 1;
        Host.tap(cell(2), 226);
        Host.tap(cell(2), 226);
        assertEquals("提示!", shadowOf(Host.dialog()).getTitle().toString());
        Host.answer(false);
        assertEquals(item.price - 1, GameCanvas.gold);
        assertFalse(item.owned);
    }

    /** The x of cell i of the strip, whose first cell starts at 80. */
    private static int cell(int i) {
        // 135 is 80 + 55, the middle of a 110-px cell; cell(2) is 355.
        return 135 + 110 * i;
    }

    private static void toShop() {
        MenuTest.open(5, 15);
    }
}
