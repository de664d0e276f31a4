// An item of the player's: equipment (kind 0), a consumable (kind 1) or a skill (kind 2).
// Its key is kind << 12 | id; values holds kind, id, count and key.
public class Item {
    // by kind and id: equipment slot (0 weapon, 1 armour, 2 helmet, 3 boots, 4 ring; -1 none),
    // cost, required level, category (0 ordinary, 1 target item)
    private static final short[][][] tables = {
        {
            {0, 100, 0, 0}, {1, 100, 0, 0}, {2, 150, 1, 0}, {3, 120, 1, 0},
            {4, 200, 2, 0}, {0, 500, 1, 0}, {1, 600, 3, 0}, {0, 3000, 5, 0}
        },
        {
            {-1, 50, 0, 0}, {-1, 300, 0, 0}, {-1, 300, 0, 0}, {-1, 400, 0, 1}
        },
        {
            {-1, 0, 1, 0}, {-1, 0, 2, 0}, {-1, 0, 3, 0}, {-1, 0, 2, 0}, {-1, 0, 4, 0}
        }
    };
    // by kind and id: the changes to the stats (the indexes of Actor.stats: 1 attack, 2 defence,
    // 3 critical, 4 life, 5 most life, 8 escape, 11 life regained)
    private static final short[][][] rows = {
        {
            {0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 1, 0, 0, 10, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0},
            {0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 1}, {0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 20, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0}
        },
        {
            {0, 0, 0, 0, 50, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0}
        },
        {
            {0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0}
        }
    };
    /**
     * By kind and id; create treats the length of a kind's row as its count of ids, so tables,
     * rows, names and descs must keep the same order and lengths.
     */
    private static final String[][] names = {
        {
            "\u041c\u0435\u0447", "\u041a\u043e\u0436\u0430\u043d\u0430\u044f \u0431\u0440\u043e\u043d\u044f",
            "\u0428\u043b\u0435\u043c", "\u0421\u0430\u043f\u043e\u0433\u0438", "\u041a\u043e\u043b\u044c\u0446\u043e",
            "\u0421\u0442\u0430\u043b\u044c\u043d\u043e\u0439 \u043c\u0435\u0447", "\u041b\u0430\u0442\u044b",
            "\u0420\u0443\u043d\u043d\u044b\u0439 \u043a\u043b\u0438\u043d\u043e\u043a"
        },
        {
            "\u0417\u0435\u043b\u044c\u0435 \u0436\u0438\u0437\u043d\u0438", "\u041a\u0430\u043c\u0435\u043d\u044c \u0431\u0440\u043e\u043d\u0438",
            "\u041a\u0430\u043c\u0435\u043d\u044c \u043e\u0440\u0443\u0436\u0438\u044f", "\u042d\u043b\u0438\u043a\u0441\u0438\u0440"
        },
        {
            "\u0420\u0430\u0441\u0441\u0435\u043a\u0430\u044e\u0449\u0438\u0439 \u0443\u0434\u0430\u0440 I",
            "\u0420\u0430\u0441\u0441\u0435\u043a\u0430\u044e\u0449\u0438\u0439 \u0443\u0434\u0430\u0440 II",
            "\u0420\u0430\u0441\u0441\u0435\u043a\u0430\u044e\u0449\u0438\u0439 \u0443\u0434\u0430\u0440 III",
            "\u0421\u0442\u043e\u0439\u043a\u043e\u0441\u0442\u044c I", "\u0421\u0442\u043e\u0439\u043a\u043e\u0441\u0442\u044c II"
        }
    };
    /**
     * Same kind and id order as names; getDesc reads it directly.
     */
    private static final String[][] descs = {
        {
            "\u0410\u0442\u0430\u043a\u0430 +5", "\u0417\u0430\u0449\u0438\u0442\u0430 +3",
            "\u0417\u0430\u0449\u0438\u0442\u0430 +1, \u0436\u0438\u0437\u043d\u044c +10, \u0443\u0440\u043e\u0432\u0435\u043d\u044c 1",
            "\u0423\u043a\u043b\u043e\u043d\u0435\u043d\u0438\u0435 +2, \u0443\u0440\u043e\u0432\u0435\u043d\u044c 1",
            "\u041a\u0440\u0438\u0442 +2, \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 +1, \u0443\u0440\u043e\u0432\u0435\u043d\u044c 2",
            "\u0410\u0442\u0430\u043a\u0430 +10, \u0443\u0440\u043e\u0432\u0435\u043d\u044c 1",
            "\u0417\u0430\u0449\u0438\u0442\u0430 +8, \u0443\u0440\u043e\u0432\u0435\u043d\u044c 3",
            "\u0410\u0442\u0430\u043a\u0430 +20, \u043a\u0440\u0438\u0442 +2, \u0443\u0440\u043e\u0432\u0435\u043d\u044c 5"
        },
        {
            "\u0416\u0438\u0437\u043d\u044c +50", "\u0417\u0430\u0449\u0438\u0442\u0430 +2",
            "\u0410\u0442\u0430\u043a\u0430 +2", "\u041d\u0430\u0438\u0431\u043e\u043b\u044c\u0448\u0430\u044f \u0436\u0438\u0437\u043d\u044c +10"
        },
        {
            "\u0410\u0442\u0430\u043a\u0430 +3", "\u0410\u0442\u0430\u043a\u0430 +6", "\u0410\u0442\u0430\u043a\u0430 +10",
            "\u0417\u0430\u0449\u0438\u0442\u0430 +3", "\u0417\u0430\u0449\u0438\u0442\u0430 +6"
        }
    };

    /**
     * Entry 2, the count, starts at 0 from create and is set by whoever holds the item, as
     * readItems does.
     */
    public short[] values = new short[4];

    // the item of the kind and id, or null when there is none
    public static Item create(short kind, int id) {
        // Only the id is checked, against the names of its kind; a kind outside 0 to 2 throws
        // instead of giving null.
        if (id < 0 || id >= names[kind].length) {
            return null;
        }
        Item item = new Item();
        item.values[0] = kind;
        item.values[1] = (short) id;
        // create(1, 3) gives key 1 << 12 | 3 = 4099.
        item.values[3] = (short) (kind << 12 | id);
        return item;
    }

    // what the equipment screen sells to a player of the type
    public static Item[] createAll(byte type) {
        // The type indexes the shop table; each key splits like an item key, so 4096 is kind 1, id
        // 0, and 7 is kind 0, id 7.
        short[] keys = GameData.shopTable[type];
        Item[] items = new Item[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // An id with no item leaves a null entry in the array.
            items[i] = create((short) (keys[i] >> 12), keys[i] & 0xfff);
        }
        return items;
    }

    public static boolean sameName(Item a, Item b) {
        // Compares only names, so items of different kinds with equal names count as the same.
        return a.getName().equals(b.getName());
    }

    public String getName() {
        return names[values[0]][values[1]];
    }

    public String getDesc() {
        return descs[values[0]][values[1]];
    }

    public short getType() {
        return values[0];
    }

    public short getValue(int index) {
        // The index picks a column of tables: 0 slot, 1 cost, 2 required level, 3 category.
        return tables[values[0]][values[1]][index];
    }

    public short getSlot() {
        return getValue(0);
    }

    public short getCost() {
        return getValue(1);
    }

    public short getCategory() {
        return getValue(3);
    }

    public short getKey() {
        return values[3];
    }

    // a copy of the item's stat changes
    public short[] getRow() {
        // A copy, so a caller may change it without changing the table shared by every item of
        // that kind and id.
        short[] row = rows[values[0]][values[1]];
        short[] copy = new short[row.length];
        System.arraycopy(row, 0, copy, 0, row.length);
        return copy;
    }
}
