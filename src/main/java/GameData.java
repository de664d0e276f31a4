// The player's tables, by the player's type (Actor.status).
public class GameData {
    // equipment item ids for the five slots, -1 none
    public static final short[][] startEquipment = {
        {0, 1, -1, -1, -1}
    };
    // consumable id, count pairs
    public static final short[][] startSupplies = {
        {0, 3}
    };
    // by skill, its item id at each level
    public static final short[][] bankTable = {
        {0, 1, 2},
        {3, 4}
    };
    // skill item id, level pairs: the skill is learned at that level
    public static final short[][] unlockTable = {
        {0, 1, 3, 2}
    };
    // by stat, the cubic a, b, c, d of (a * l^3 + b * l^2 + c * l + d) / 100 at level l
    public static final short[][][] growthTable = {
        {
            {0, 0, 0, 0}, {0, 0, 200, 800}, {0, 0, 100, 400}, {0, 0, 0, 500},
            {0, 0, 0, 0}, {0, 0, 2000, 8000}, {0, 0, 0, 0}, {0, 0, 0, 10000},
            {0, 0, 0, 500}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 100}
        }
    };
    // the keys of what the equipment screen sells
    public static final short[][] shopTable = {
        {0, 1, 2, 3, 4, 5, 6, 7, 4096, 4097, 4098, 4099}
    };
}
