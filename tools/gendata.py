#!/usr/bin/env python3
"""Writes the game's placeholder data under src/main/resources/bin/ and src/main/java/AnimTable.java.

Run from the project's top: python3 tools/gendata.py
The formats are those the game's readers define: TileMap.loadMap (map.bin), TileSet.load (tile sets),
SpriteView.load (anim.bin), GameMain.loadRecords (actors.bin), MenuController.loadDataInfo
(uidata_n73.bin) and MenuController.loadImages (ui.bin). The art is plain single-colour placeholders.
"""
import struct, zlib, os

OUT = "src/main/resources/bin"


def png(width, height, pixel):
    """A PNG of the size, pixel(x, y) giving (r, g, b)."""
    raw = b"".join(b"\0" + bytes(c for x in range(width) for c in pixel(x, y)) for y in range(height))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def rgb(c):
    return ((c >> 16) & 255, (c >> 8) & 255, c & 255)


# ---------------------------------------------------------------- map.bin
# one 40 x 20 level of 16 pixel tiles; flags: 0 air, 10 solid, 11 ledge, 2 ladder, 3 step, 14 deadly
LEVEL = ["#" * 40] + ["#" + "." * 38 + "#"] * 10 + ["#" + "." * 19 + "H" + "." * 18 + "#"] + [
    "#" + "." * 13 + "L#####H###L" + "." * 14 + "#",
] + ["#" + "." * 13 + "#" + "." * 5 + "H" + "." * 18 + "#"] * 3 + [
    "#....S#S" + "." * 6 + "#" + "." * 5 + "H" + "." * 13 + "^^...#",
] + ["#" * 27 + "..." + "#" * 10] * 3
FLAGS = {".": 0, "#": 10, "L": 11, "H": 2, "S": 3, "^": 14}
# tile frames of the tile set: one colour each
TILE_OF = {".": 4, "#": 0, "L": 1, "H": 2, "S": 5, "^": 3}
TILE_COLORS = [0x806040, 0xC0A060, 0xA0A0A0, 0xE02020, 0x304870, 0x405890]
COLS, ROWS = len(LEVEL[0]), len(LEVEL)
assert all(len(r) == COLS for r in LEVEL)


def tile_set():
    frames = len(TILE_COLORS)
    image = png(16 * frames, 16, lambda x, y: rgb(TILE_COLORS[x // 16]) if x % 16 and y % 16 or x >= 64 else (0, 0, 0))
    return struct.pack(">hhi", 16, 16, len(image)) + image


def bank(count):
    """A tile bank: tile value t draws frame t of tile set 0."""
    data = struct.pack(">b", 1) + struct.pack(">h", 0) + struct.pack(">hh", 1, 0)
    data += struct.pack(">B", count) + b"".join(struct.pack(">bB", 0, t) for t in range(count))
    data += struct.pack(">B", count) + b"".join(struct.pack(">Bb", t, 0) for t in range(count))
    return data


def map_bin():
    base = bytes((TILE_OF[c] & 255) for row in LEVEL for c in row)
    overlay = bytes([255] * (COLS * ROWS))
    flags = bytes(FLAGS[c] for row in LEVEL for c in row)
    level = struct.pack(">BBbbbb", COLS, ROWS, 16, 16, 0, 0) + base + overlay + flags
    out = struct.pack(">b", 0) + struct.pack(">i", 0)
    out += struct.pack(">b", 1) + struct.pack(">ii", 0, len(level)) + level
    banks = bank(len(TILE_COLORS))
    out += struct.pack(">B", 1) + struct.pack(">ii", 0, len(banks)) + banks      # base banks
    out += struct.pack(">B", 1) + struct.pack(">ii", 0, len(banks)) + banks      # overlay banks
    tiles = tile_set()
    out += struct.pack(">ii", 0, len(tiles)) + tiles
    return out


# ---------------------------------------------------------------- actors.bin
def record(class_id, x, y, life=0):
    r = [0] * 16
    r[0], r[2], r[4], r[8], r[9] = class_id, 8, life, x, y
    r[10:14] = [0, 0, COLS * 16, ROWS * 16]
    return r


FLOOR_Y = 16 * 16 - 1 + 16   # feet on the floor row 17
RECORDS = [record(0, 3 * 16 + 8, FLOOR_Y), record(5, 11 * 16, FLOOR_Y, 40), record(5, 13 * 16, FLOOR_Y, 40),
           record(5, 32 * 16, FLOOR_Y, 40)]


def actors_bin():
    return struct.pack(">h", len(RECORDS)) + b"".join(struct.pack(">16h", *r) for r in RECORDS)


# ---------------------------------------------------------------- animations
STAND = (-10, -28, 10, 0)
CROUCH = (-10, -14, 10, 0)
# on a ladder the box is low, so that it is on the ladder's top tile while the feet stand on its floor
LADDER = (-6, -12, 6, 0)
HANG = (-10, 1, 0, 28)
ONTOP = (2, -28, 22, 0)
LYING = (-14, -8, 14, 0)
NONE = (0, 0, 0, 0)
SWORD = (6, -26, 32, -6)
LOW_SWORD = (6, -12, 30, -2)
SKILL = (0, -34, 54, 0)
ENEMY_HURT_ACTION = 3
PLAYER_HURT_ACTION = 11


def frame(length, body=STAND, attack=NONE, damage=0, victim_action=0, stop=0, push=0):
    return (length, body, attack, damage, victim_action, stop, push)


def hit(length, attack, body=STAND, damage=10):
    return frame(length, body, attack, damage, ENEMY_HURT_ACTION, 1, 2)


def action(frames, vel=(0, 0, 0, 0)):
    return (frames, vel)


STILL = action([frame(6)])
PLAYER = {
    (0, 0): action([frame(8), frame(8)]),
    (0, 1): action([frame(10, (-10, -26, 10, 0)), frame(10)]),
    (1, 0): action([frame(4), frame(4)], (3, 0, 0, 0)),
    (2, 0): action([frame(3), frame(3)], (5, 0, 0, 0)),
    (3, 0): action([frame(4, CROUCH)], (1, 0, 0, 0)),
    (4, 0): action([frame(6, CROUCH)]),
    (4, 1): action([frame(3, CROUCH)] * 3, (4, 0, 0, 0)),
    (4, 2): action([frame(4, CROUCH)] * 2, (1, 0, 0, 0)),
    (4, 3): action([frame(2, CROUCH), hit(3, LOW_SWORD, CROUCH), frame(3, CROUCH)]),
    (4, 4): action([frame(4, CROUCH)]),
    (5, 0): action([frame(2, CROUCH)]),
    (5, 1): action([frame(8)], (0, -8, 0, 1)),
    (5, 2): action([frame(4)], (0, 0, 0, 1)),
    (5, 3): action([frame(4), frame(4)], (0, -9, 0, 1)),
    (5, 4): action([frame(4)], (0, 0, 0, 1)),
    (5, 5): action([frame(2, CROUCH)], (5, 0, 0, 0)),
    (5, 6): action([frame(4), frame(4)], (5, -9, 0, 1)),
    (5, 7): action([frame(4)], (0, 0, 0, 1)),
    (5, 11): action([frame(4)], (0, 0, 0, 1)),
    (6, 0): action([frame(4)], (0, 3, 0, 1)),
    (7, 0): action([frame(3, CROUCH)]),
    (7, 1): action([frame(3, CROUCH)]),
    (8, 5): action([frame(2), hit(3, SWORD), hit(3, SWORD), frame(3)], (2, 0, 0, 0)),
    (8, 7): action([frame(3), hit(3, SWORD), frame(3)]),
    (8, 8): action([frame(4), hit(4, SKILL, damage=30), frame(4)]),
    (8, 9): action([frame(30), hit(30, SKILL), frame(30)]),
    (11, 0): action([frame(6), frame(6, CROUCH)]),
    (11, 1): action([frame(10, LYING), frame(10, LYING)]),
    (12, 0): action([frame(3, HANG), frame(3, (-4, -20, 12, 4)), frame(3, ONTOP)]),
    (12, 1): action([frame(3, ONTOP), frame(3, (-4, -20, 12, 4)), frame(3, HANG)]),
    (13, 0): action([frame(8, HANG)]),
    (13, 1): action([frame(4, HANG)]),
    (13, 2): action([frame(4, HANG)]),
    (13, 3): action([frame(4, HANG)]),
    (14, 0): action([frame(3, CROUCH)]),
    (14, 1): action([frame(4)], (3, -6, 0, 1)),
    (15, 0): action([frame(4)], (0, 1, 0, 0)),
    (16, 0): action([frame(3)]),
    (28, 0): action([frame(4, LADDER), frame(4, LADDER)]),
    (28, 1): action([frame(3, LADDER), frame(3)]),
    (28, 2): action([frame(3, LADDER), frame(3)]),
    (28, 3): action([frame(2, LADDER), hit(3, SWORD, LADDER), frame(2, LADDER)]),
    (28, 4): action([frame(4, LADDER)], (0, 5, 0, 0)),
    (28, 5): action([frame(3)], (3, -3, 0, 1)),
    (28, 6): action([frame(3, LADDER)]),
    (48, 0): action([frame(3)] * 3, (-4, 0, 0, 0)),
    (48, 1): action([frame(3), hit(3, SWORD), frame(3)], (4, 0, 0, 0)),
}
COMBO = action([frame(2), hit(3, SWORD), hit(3, SWORD), frame(3)])
# the state and step pairs that PlayerActor plays through AnimTable.frames
PAIRS = {0: 2, 1: 1, 2: 1, 3: 1, 4: 5, 5: 12, 6: 1, 7: 2, 8: 10, 9: 1, 11: 2, 12: 2, 13: 4, 14: 3, 15: 1,
         16: 1, 18: 2, 19: 4, 20: 1, 23: 4, 24: 5, 26: 4, 27: 1, 28: 7, 30: 11, 34: 2, 35: 1, 36: 4,
         45: 3, 46: 1, 48: 2}
USED = {8: (5, 7, 8, 9), 18: (1,)}
# ids that PlayerActor names itself: the hurt action, the wall kick and the two combos
RAW = {PLAYER_HURT_ACTION: action([frame(6)]), 34: PLAYER[(16, 0)],
       40: COMBO, 41: COMBO, 42: action([frame(2), hit(3, SWORD), hit(4, SWORD, damage=15), frame(4)]),
       61: COMBO, 62: COMBO, 63: COMBO}


def player_table():
    table, actions, next_id = {}, dict(RAW), 0
    for state in sorted(PAIRS):
        row = []
        for step in range(PAIRS[state]):
            if state in USED and step not in USED[state]:
                row.append(-1)
                continue
            if (state, step) == (16, 0):
                row.append(34)
                continue
            while next_id in RAW:
                next_id += 1
            row.append(next_id)
            actions[next_id] = PLAYER.get((state, step), STILL)
            next_id += 1
        table[state] = row
    return table, [actions[i] for i in range(max(actions) + 1)]


ENEMY_BODY = (-8, -24, 8, 0)
ENEMY = [
    action([frame(8, ENEMY_BODY)]),
    action([frame(5, ENEMY_BODY), frame(5, (-8, -23, 8, 0))], (1, 0, 0, 0)),
    action([frame(10, ENEMY_BODY), frame(3, ENEMY_BODY, (6, -20, 22, -6), 5, PLAYER_HURT_ACTION, 2, 0),
            frame(12, ENEMY_BODY)]),
    action([frame(6, ENEMY_BODY)]),
    action([frame(8, (-8, -12, 8, 0)), frame(8, (-8, -4, 8, 0))]),
]
EFFECT = [action([frame(4, (-20, -8, 20, 8)), frame(4, (-16, -6, 16, 6)), frame(4, (-10, -4, 10, 4))])]


def animation(color, actions):
    total = sum(len(a[0]) for a in actions)
    out = struct.pack(">ihh", color, len(actions), total)
    for frames, vel in actions:
        out += struct.pack(">b4bb", len(frames), *vel, 0)
        for length, body, attack, damage, victim_action, stop, push in frames:
            out += struct.pack(">b4b4b4b", length, *body, *attack, damage, victim_action, stop, push)
    return out


def anim_table_java(table):
    rows = []
    for state in range(max(table) + 1):
        rows.append("        {" + ", ".join(str(v) for v in table.get(state, [])) + "}")
    return ("// The player's action ids (SpriteView actions of animation 0) by state and step, as PlayerActor\n"
            "// plays them; -1 where the state has no such step. Written by tools/gendata.py with anim.bin.\n"
            "public class AnimTable {\n    public static final short[][] frames = {\n"
            + ",\n".join(rows) + "\n    };\n}\n")


# ---------------------------------------------------------------- ui.bin and uidata_n73.bin
# images by id: 0 a white square for highlights, 9 the title screen
def ui_bin():
    images = {0: png(8, 8, lambda x, y: (255, 255, 255)),
              9: png(176, 208, lambda x, y: (40, 30, 90) if 24 <= y < 150 else (10, 10, 30))}
    out = struct.pack(">hh", 15, len(images))
    for image_id, data in images.items():
        out += struct.pack(">hi", image_id, len(data)) + data
    return out


def ui_data():
    # sprite data: rect markers (negative [0], width and height at [4], [5]) and image parts
    # (image, x, y, w, h) of image 0, a white square, for highlights
    sprites, frames = [], {}

    def at(x, y, w, h, sprite):
        sprites.append(sprite)
        return [len(sprites) - 1, x + w // 2 - 88, y + h // 2 - 104]

    def rects(*boxes):
        """A frame of rects, each x, y, w, h on the screen."""
        return sum((at(x, y, w, h, [-1, 0, 0, 0, w, h]) for x, y, w, h in boxes), [])

    def bar(x, y, w, h):
        return at(x, y, w, h, [0, 0, 0, min(w, 8), min(h, 8)])

    # 2/0 the bag: the screen, then 21 areas (8 the item's name)
    frames[(2, 0)] = [rects((0, 0, 176, 208), *([(8, 20 + 8 * i, 160, 8) for i in range(7)] + [(8, 90, 160, 16)]
                                                + [(8, 110 + 7 * i, 160, 7) for i in range(13)]))]
    # 2/2 the skills: the screen, the list, three rows, the description
    frames[(2, 2)] = [rects((8, 30, 160, 150), (12, 40, 152, 60), (14, 42, 148, 18), (14, 61, 148, 18),
                            (14, 80, 148, 18), (12, 110, 152, 60))]
    # 2/4 the item's options (use, read, sell), a mark at the chosen one
    frames[(2, 4)] = [rects((58, 80, 60, 48)) + bar(62, 86 + 14 * k, 8, 8) for k in range(3)]
    # 2/5 the message box
    frames[(2, 5)] = [rects((18, 70, 140, 70))]
    # 2/7 the game menu: the box and its four lines
    frames[(2, 7)] = [rects((38, 60, 100, 88), *[(42, 64 + 20 * i, 92, 18) for i in range(4)])]
    # 2/8 the character menu's three tabs, a mark at the chosen one
    frames[(2, 8)] = [rects((20, 50, 136, 108)) + bar(28, 66 + 30 * k, 8, 8) for k in range(3)]
    # 1/1 the quantity box
    frames[(1, 1)] = [rects((38, 80, 100, 60), (42, 84, 92, 14), (42, 100, 92, 12), (42, 112, 92, 12),
                            (42, 124, 92, 12))]
    table = []
    for i in range(max(k[0] for k in frames) + 1):
        states = max([k[1] for k in frames if k[0] == i], default=-1) + 1
        # a state no screen reads still holds one entry: a 1 x 1 rect
        table.append([frames.get((i, s)) or [rects((0, 0, 1, 1))] for s in range(states)])
    out = struct.pack(">h", len(sprites)) + b"".join(struct.pack(">h%dh" % len(x), len(x), *x) for x in sprites)
    out += struct.pack(">h", len(table))
    for states in table:
        out += struct.pack(">h", len(states))
        for fs in states:
            out += struct.pack(">h", len(fs)) + b"".join(struct.pack(">h%dh" % len(f), len(f), *f) for f in fs)
    return out


def main():
    os.makedirs(OUT, exist_ok=True)
    table, actions = player_table()
    with open(os.path.join(OUT, "map.bin"), "wb") as f:
        f.write(map_bin())
    with open(os.path.join(OUT, "actors.bin"), "wb") as f:
        f.write(actors_bin())
    with open(os.path.join(OUT, "anim.bin"), "wb") as f:
        f.write(animation(0x3060FF, actions) + animation(0x30C030, ENEMY) + animation(0xFFE040, EFFECT))
    with open("src/main/java/AnimTable.java", "w") as f:
        f.write(anim_table_java(table))
    with open(os.path.join(OUT, "ui.bin"), "wb") as f:
        f.write(ui_bin())
    with open(os.path.join(OUT, "uidata_n73.bin"), "wb") as f:
        f.write(ui_data())


if __name__ == "__main__":
    main()
