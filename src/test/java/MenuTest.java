import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class MenuTest {
    static void press(int gameAction, int times) {
        for (int i = 0; i < times; i++) {
            Play.tap(Play.key(gameAction));
        }
    }

    static void fire() {
        press(Canvas.FIRE, 1);
    }

    // the game menu's line, chosen
    static void gameMenu(int line) {
        // The left soft key opens the game menu, and the downs count from its first line.
        Play.tap(Play.LEFT_SOFT);
        press(Canvas.DOWN, line);
        fire();
    }

    // the character menu's tab, chosen
    static void character(int tab) {
        gameMenu(0);
        press(Canvas.DOWN, tab);
        fire();
    }

    // buys the shop's line on the equipment screen
    static void buy(int line) {
        // The first fire picks the shop line and the second confirms it. The ups return the cursor
        // to the top so the next buy counts its line from there again.
        press(Canvas.DOWN, line);
        fire();
        fire();
        press(Canvas.UP, line);
    }

    static Item bag(PlayerActor player, int key) {
        // Bag and store items are stored under the decimal text of their key, so key 3 is looked
        // up as "3".
        return (Item) player.bagItems.get(String.valueOf(key));
    }

    static Item store(PlayerActor player, int key) {
        return (Item) player.storeItems.get(String.valueOf(key));
    }

    @Test
    public void theLeftSoftKeyOpensTheGameMenuAndPlayStandsStill() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        Play.tap(Play.LEFT_SOFT);
        assertEquals(MenuController.MENU_GAME, MenuController.menuId);
        int x = Play.x(player);
        // While the menu is open, holding right for 10 ticks leaves x unchanged. After the right
        // soft key closes the menu, the screen is back to 4 and the same hold moves the player.
        Play.hold(Play.key(Canvas.RIGHT), 10);
        assertEquals(x, Play.x(player));
        Play.tap(Play.RIGHT_SOFT);
        assertEquals(-1, MenuController.menuId);
        assertEquals(4, GameMain.screenId);
        Play.hold(Play.key(Canvas.RIGHT), 10);
        assertTrue(Play.x(player) > x);
    }

    @Test
    public void theRightSoftKeyShowsTheHelpAndBackReturnsToPlay() throws Exception {
        Play.aloneInTheLevel();
        Play.tap(Play.RIGHT_SOFT);
        assertEquals(MenuController.MENU_HELP, MenuController.menuId);
        Play.tap(Play.RIGHT_SOFT);
        assertEquals(-1, MenuController.menuId);
        assertTrue(GameMain.mapLoaded);
    }

    @Test
    public void theGameMenusLinesOpenTheCharacterAndItemsAndGoBack() throws Exception {
        Play.aloneInTheLevel();
        gameMenu(0);
        assertEquals(MenuController.MENU_CHARACTER, MenuController.menuId);
        Play.tap(Play.RIGHT_SOFT);
        assertEquals(-1, MenuController.menuId);
        gameMenu(1);
        assertEquals(MenuController.MENU_LOOT, MenuController.menuId);
        Play.tap(Play.RIGHT_SOFT);
        assertEquals(MenuController.MENU_CHARACTER, MenuController.menuId);
        Play.tap(Play.RIGHT_SOFT);
        gameMenu(2);
        assertEquals(-1, MenuController.menuId);
        assertEquals(4, GameMain.screenId);
    }

    @Test
    public void theEquipmentScreenSellsForGold() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        character(0);
        assertEquals(MenuController.MENU_STATUS, MenuController.menuId);
        // Screen 16 is the equipment screen; stats[12] drops by each price paid.
        assertEquals(16, GameMain.screenId);
        // the shop's lines run from the last thing sold: line 3 the life potion (50), line 8 the boots (120)
        buy(3);
        assertEquals(1950, player.stats[12]);
        // values[2] is the stack count, and the store's potion stack rises to 4.
        assertEquals(4, store(player, 4096).values[2]);
        int escape = player.stats[8];
        buy(8);
        assertEquals(1830, player.stats[12]);
        // Buying the boots sets stats[23] to 3 and adds 2 to stats[8].
        assertEquals(3, player.stats[23]);
        assertEquals(escape + 2, player.stats[8]);
        Play.tap(Play.RIGHT_SOFT);
        assertEquals(-1, MenuController.menuId);
        assertEquals(4, GameMain.screenId);
    }

    @Test
    public void tooLittleGoldBuysNothing() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        character(0);
        // line 4: the rune blade, 3000
        buy(4);
        // 3000 is more than the 2000 held, so the gold stays the same and bag key 7 stays empty.
        assertEquals(2000, player.stats[12]);
        assertNull(bag(player, 7));
    }

    @Test
    public void theLevelCheckRefusesEquipmentAboveThePlayersLevel() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        character(0);
        // line 5: the plate armour, 600, level 3; line 10 the leather armour, level 0
        buy(5);
        // The armour goes into the bag under key 6, while stats[21] still holds 1.
        assertNotNull(bag(player, 6));
        assertEquals(1, player.stats[21]);
        int defence = player.stats[2];
        // the bag's side: equip the plate armour, its only line
        press(Canvas.RIGHT, 1);
        fire();
        fire();
        assertEquals(1, player.stats[21]);
        assertEquals(defence, player.stats[2]);
        player.applyLevel((short) 3, false);
        // Defence is read again because applyLevel changes the base stats. Equipping then swaps
        // the worn armour's 3 for the plate's 8 and sets stats[21] to 6.
        defence = player.stats[2];
        fire();
        fire();
        assertEquals(6, player.stats[21]);
        assertEquals(defence - 3 + 8, player.stats[2]);
    }

    @Test
    public void equippingFromAScrolledBagListDrawsTheShorterList() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        // six lines in the bag, nothing worn
        player.applyLevel((short) 5, false);
        // With the two worn items taken off and ids 2 to 5 added, the bag holds six lines.
        player.unequipItem(0);
        player.unequipItem(1);
        for (int id = 2; id < 6; id++) {
            player.addItem(Item.create((short) 0, id));
        }
        character(0);
        press(Canvas.RIGHT, 1);
        press(Canvas.DOWN, 5);
        assertEquals(1, MenuController.shopScroll);
        fire();
        fire();
        // Equipping takes one line out, leaving five rows. The paint that follows has no
        // assertion, so the test fails only if drawing throws.
        assertEquals(5, MenuController.shopRows.length);
        // the list is drawn from its scrolled line to its new end
        GameMain.paint(Image.createImage(176, 208).getGraphics());
    }

    // the bag screen, its cursor on the item's line
    static void bagScreenAt(PlayerActor player, String name) {
        character(1);
        assertEquals(MenuController.MENU_SHOP, MenuController.menuId);
        // Right steps through the rows until the row under the cursor begins, in column 0, with
        // the item's name.
        while (!MenuController.shopRows[MenuController.shopCursor][0].startsWith(name)) {
            press(Canvas.RIGHT, 1);
        }
    }

    @Test
    public void theBagSellsAQuantityForGold() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        Item potion = store(player, 4096);
        bagScreenAt(player, potion.getName());
        fire();
        press(Canvas.DOWN, 2);
        fire();
        press(Canvas.RIGHT, 1);
        fire();
        // Each unit sells for half its cost, giving 2 * cost / 2, and the potion stack goes from 3
        // to 1.
        assertEquals(2000 + 2 * potion.getCost() / 2, player.stats[12]);
        assertEquals(1, potion.values[2]);
    }

    @Test
    public void theBagShowsAnItemsText() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        Item potion = store(player, 4096);
        bagScreenAt(player, potion.getName());
        fire();
        press(Canvas.DOWN, 1);
        fire();
        assertTrue(MenuController.infoOpen);
        assertEquals(potion.getDesc(), MenuController.shopRows[MenuController.shopCursor][2]);
        Play.tap(Play.RIGHT_SOFT);
        Play.tap(Play.RIGHT_SOFT);
        assertEquals(MenuController.MENU_CHARACTER, MenuController.menuId);
    }

    @Test
    public void theBagEquipsAnItemAndItsStatsApply() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        player.addItem(Item.create((short) 0, 5));
        int attack = player.stats[1];
        bagScreenAt(player, Item.create((short) 0, 5).getName());
        fire();
        fire();
        assertTrue(MenuController.equipOpen);
        // Equipping id 5 sets equipOpen, puts 5 in stats[20], and swaps the worn sword's 5 attack
        // for 10.
        assertEquals(5, player.stats[20]);
        assertEquals(attack - 5 + 10, player.stats[1]);
    }

    @Test
    public void aStoreItemUsedInTheBagRaisesTheStats() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        player.addSpecialItem(Item.create((short) 1, 2));
        int attack = player.stats[1];
        bagScreenAt(player, Item.create((short) 1, 2).getName());
        fire();
        fire();
        // Using the store item adds 2 attack, counts one weapon upgrade and removes the item from
        // the store under key 4098.
        assertEquals(attack + 2, player.stats[1]);
        assertEquals(1, MenuController.weaponUpgradeCount);
        assertNull(store(player, 4098));
    }

    @Test
    public void theSkillsTabListsTheSkills() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        character(2);
        assertEquals(MenuController.MENU_SKILLS, MenuController.menuId);
        // There is one skill row per bank item, and each row's text is a space followed by the
        // item's name.
        assertEquals(player.bankItems.length, MenuController.skillRows.length);
        assertEquals(" " + player.bankItems[0].getName(), MenuController.skillRows[0][0]);
        Play.tap(Play.RIGHT_SOFT);
        assertEquals(MenuController.MENU_CHARACTER, MenuController.menuId);
    }

    @Test
    public void thePotionUsedOnTheItemsScreenGivesLife() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        player.stats[4] = 100;
        // regenTimer at -1000 keeps life regain out of the taps, so the rise from 100 to 150 comes
        // from the potion alone, and the potion count falls from 3 to 2.
        player.regenTimer = -1000;
        gameMenu(1);
        fire();
        fire();
        assertEquals(150, player.stats[4]);
        assertEquals(2, store(player, 4096).values[2]);
    }

    @Test
    public void equippingAndTakingOffChangeTheStatsBackAndForth() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        short[] before = (short[]) player.stats.clone();
        player.addItem(Item.create((short) 0, 5));
        assertTrue(player.equipItem(5));
        assertEquals(before[1] - 5 + 10, player.stats[1]);
        assertEquals(5, player.stats[20]);
        // Taking off id 5 sets stats[20] to -1. Attack ends 5 below where it started, because the
        // sword worn at the start gave 5 and neither sword is worn now.
        player.unequipItem(5);
        assertEquals(-1, player.stats[20]);
        assertEquals(before[1] - 5, player.stats[1]);
    }

    @Test
    public void theSameItemStacksAndIsTakenAwayByCount() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        player.addItem(Item.create((short) 0, 3));
        player.addItem(Item.create((short) 0, 3));
        assertEquals(2, bag(player, 3).values[2]);
        // removeBagItem lowers values[2], drops the key when the count reaches 0, and returns
        // false once nothing is left.
        assertTrue(player.removeBagItem(3, 1));
        assertEquals(1, bag(player, 3).values[2]);
        assertTrue(player.removeBagItem(3, 1));
        assertNull(bag(player, 3));
        assertTrue(!player.removeBagItem(3, 1));
    }

    @Test
    public void statDiffComparesWithWhatIsWornInTheSlot() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        // the sword (attack 5) is worn; the steel sword has attack 10
        assertEquals(5, player.statDiff(Item.create((short) 0, 5))[1]);
        // nothing is worn as a ring
        assertEquals(2, player.statDiff(Item.create((short) 0, 4))[3]);
    }

    @Test
    public void levelsGrowTheStatsAndUnlockTheSkills() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        // at level 1, attack is (200 * 1 + 800) / 100, and the sword's 5
        assertEquals(15, player.stats[1]);
        assertEquals(1, player.bankItems[0].values[2]);
        assertEquals(0, player.bankItems[1].values[2]);
        player.applyLevel((short) 2, false);
        // At level 2 the same rule gives (200 * 2 + 800) / 100 = 12, plus the sword's 5, for 17.
        // unlockItems then sets the second skill's count to 1.
        assertEquals(17, player.stats[1]);
        player.unlockItems();
        assertEquals(1, player.bankItems[1].values[2]);
    }
}
