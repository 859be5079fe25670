#!/usr/bin/env python3
"""Writes the placeholder art and game data into src/main/resources, plus the two generated
name tables ImageNames.java and MapResources.java. Standard library only; run with python3.
Layouts: /work/spec/FORMATS.md and the readers in GameCanvas (all big-endian)."""
import colorsys, os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
RES = os.path.join(ROOT, 'src', 'main', 'resources')
SRC = os.path.join(ROOT, 'src', 'main', 'java', 'unnamed')


# ---------------------------------------------------------------- helpers
def png(w, h, fill, line=None, cols=1, rows=1, colors=None):
    """Flat RGBA PNG cut into cols x rows equal cells; each cell is filled (fill, or colors[i]
    per cell; None = transparent) and outlined with line."""
    cw, ch = w // cols, h // rows
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        for x in range(w):
            c = colors[(y // ch * cols + x // cw) % len(colors)] if colors else fill
            if line is not None and (x % cw in (0, cw - 1) or y % ch in (0, ch - 1)):
                c = line
            raw += b'\0\0\0\0' if c is None else struct.pack('>I', c << 8 | 255)
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b''))


def hues(n):
    return [int(''.join('%02x' % int(v * 255) for v in colorsys.hsv_to_rgb(i / n, .55, .9)), 16)
            for i in range(n)]


def utf(s):  # DataInputStream.readUTF (all text here is BMP without NUL: plain UTF-8)
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def packed(entries):  # u16 N, N x {s32 end, s16 share=-1}, entries back to back
    head, end = struct.pack('>H', len(entries)), 0
    for e in entries:
        end += len(e)
        head += struct.pack('>ih', end, -1)
    return head + b''.join(entries)


def h(*v):
    return struct.pack('>%dh' % len(v), *v)


def sized(b):  # ai.bin entry: u16 length + PNG bytes
    return struct.pack('>H', len(b)) + b


def write(name, data):
    with open(os.path.join(RES, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- UI images (ResourcePaths)
# name: (w, h, fill, outline, cols, rows). Sizes follow the drawing code (notes/data.md 1a).
DIGITS = (60, 9, 0xFFFFFF, 0x404040, 10, 1)          # 10 glyphs of 6 px ("0123456789")
UI = {
    'light.png': (1, 1, None, None, 1, 1),             # full-screen overlay: transparent
    'ui_gold_frame.png': (55, 12, 0xE0B040, 0x604010, 1, 1),
    'ui_gold_num.png': DIGITS,
    'ui_head.png': (24, 24, 0x80A0E0, 0x203060, 1, 1),
    'ui_equip_words.png': (25, 20, 0xC09060, 0x503020, 1, 2),  # 2 cells stacked
    'ui_num.png': (66, 9, 0xFFFFFF, 0x404040, 11, 1),  # 11 glyphs of 6 px ("0123456789/")
    'ui_frame.png': (40, 10, 0xA87837, 0x4D3A30, 4, 1),   # 4 corners of 10x10
    'ui_pointer.png': (10, 10, 0xFFFF00, 0x806000, 1, 1),
    'ui_scrol_down.png': (10, 6, 0xFFEFB6, 0x4D3A30, 1, 1),
    'ui_property_worlds.png': (96, 12, 0xD0C090, 0x605030, 8, 1),
    'ui_rect.png': (20, 20, None, 0xFFFF00, 1, 1),
    'ui_select.png': (20, 20, None, 0xFF4040, 1, 1),
    'ui_scrol_up.png': (10, 6, 0xFFEFB6, 0x4D3A30, 1, 1),
    'ui_select_item.png': (320, 20, 0xB08040, 0x503010, 10, 1),  # tabs 0-4, active 5-9
    'ui_skill.png': (64, 16, 0x60C0A0, 0x205040, 4, 1),
    'ui_skill_num.png': DIGITS,
    'ui_skill_point.png': (8, 8, 0xFFD040, 0x806000, 1, 1),
    'ui_corner.png': (10, 11, 0xA87837, 0x000000, 1, 1),
    'ui_blood.png': (110, 40, 0x503028, 0x000000, 1, 1),   # HUD: bars drawn at x 56..105
    'ui_boss_point.png': (172, 10, 0x602020, 0x000000, 1, 1),  # gauge at +21,+3, 147 px
    'ui_enemy_point.png': (66, 10, 0x602020, 0x000000, 1, 1),  # gauge at +11, 50 px
    'hurtNum1.png': DIGITS,
    'hurtNum0.png': DIGITS,
    'mainmenu_back.png': (240, 320, 0x304060, 0x102030, 1, 1),
    'num_level.png': DIGITS,
    'sign.png': (90, 18, 0xE0E0E0, 0x404040, 5, 1),     # prev, next, play, home, stop
    'system_str.png': (960, 16, 0xD0B080, 0x503010, 12, 1),  # 6 items + 6 highlighted
    'cg1.png': (32, 32, 0x80C080, 0x204020, 1, 1),
    'cg3.png': (32, 32, 0xC08080, 0x402020, 1, 1),
    'cg2.png': (32, 32, 0x8080C0, 0x202040, 1, 1),
    'hit_num.png': (100, 14, 0xFFE040, 0x805000, 10, 1),
    'hit_str.png': (40, 14, 0xFFE040, 0x805000, 1, 1),
    'suduxian.png': (24, 24, 0xFFFFFF, 0xC0C0C0, 1, 1),
    'back_image_0.png': (64, 20, 0xB08890, 0x604048, 1, 1),
    'back_image_1.png': (48, 48, 0xB08890, 0x604048, 1, 1),
    'qq_logo.png': (120, 60, 0x2080E0, 0xFFFFFF, 1, 1),
    'g9.png': (120, 60, 0xE08020, 0xFFFFFF, 1, 1),
    'zhuda.png': (80, 120, 0x806040, 0x302010, 1, 1),
    'skill_name.png': (32, 64, 0x90C0E0, 0x204060, 1, 4),  # 4 labels stacked
}
for i, n in enumerate(['cao', 'diao', 'liu', 'lv', 'zuo', 'zhao']):       # intro name pieces
    UI['name_%s.png' % n] = (80, 20, hues(6)[i], 0x000000, 1, 1)
for i, n in enumerate(['cao', 'liu', 'diao', 'lv', 'zhao', 'zuo']):       # dialog portraits
    UI['t_%s_n.png' % n] = (64, 96, hues(6)[i], 0x000000, 1, 1)
for n in ['p001', 'p002', 'p005', 'p006']:                                # more-games icons
    UI[n + '.png'] = (24, 24, 0x40A040, 0x104010, 1, 1)

# ---------------------------------------------------------------- tile sheet (MapResources)
# 16-px cells; map value = tile + 1: 1 grass, 2 wall, 3 cave floor, 4 cave wall, 5 door
TILES = ('tile0.png', png(80, 16, None, 0x000000, 5, 1,
                          [0x60A050, 0x707070, 0x907050, 0x403028, 0xE0C040]))

# ---------------------------------------------------------------- frame images (ai.bin ids)
FRAMES = [  # (file name in ImageNames, w, h, colour)
    ('hero_a.png', 16, 24, 0x3060E0), ('hero_b.png', 16, 24, 0x5080FF),     # 0, 1
    ('hero_hit.png', 24, 24, 0x90B0FF), ('hero_18.png', 16, 24, 0x30A0A0),  # 2, 3
    ('hero_19.png', 16, 24, 0x8040C0), ('npc_old.png', 16, 24, 0x40A040),   # 4, 5
    ('npc_trainer.png', 16, 24, 0xE0E040), ('npc_merchant.png', 16, 24, 0xE08020),  # 6, 7
    ('npc_appraiser.png', 16, 24, 0x40E0E0), ('enemy_a.png', 16, 16, 0xD02020),     # 8, 9
    ('enemy_b.png', 16, 16, 0x901010), ('boss.png', 32, 32, 0xC020C0),      # 10, 11
    ('arrow.png', 8, 12, 0xFFFF00), ('emote.png', 12, 10, 0xFFFFFF),        # 12, 13
    ('hit.png', 16, 16, 0xFFA040), ('effect.png', 16, 16, 0xA0E0FF),        # 14, 15
    ('follower6.png', 8, 8, 0xFF80C0), ('follower20.png', 8, 8, 0x80FFC0),  # 16, 17
]

# ---------------------------------------------------------------- a.bin animations
STUB = b'\x01\x00\x00'   # flags 1: no frames, never drawn


def anim(frames, actions, flags=0):
    """actions: list of (loop, [(local frame, ticks), ...])."""
    b = struct.pack('>bB', flags, len(frames)) + h(*frames) + struct.pack('>B', len(actions))
    for loop, steps in actions:
        b += struct.pack('>Bb', len(steps), loop) + b''.join(struct.pack('>BB', *s) for s in steps)
    return b


def actor_anim(frames):
    """Character anims, Actor's actions: 0 idle, 1 walk, 2 strike (one-shot), 3 die (one-shot)."""
    a, b, c = 0, min(1, len(frames) - 1), len(frames) - 1
    return anim(frames, [(1, [(a, 8)]), (1, [(a, 4), (b, 4)]), (0, [(c, 3), (a, 3)]),
                         (0, [(b, 6), (a, 6), (b, 6)])])


ANIMS = [STUB] * 66
ANIMS[0] = STUB                                   # invisible actors: touch triggers
ANIMS[1] = actor_anim([5])                        # old man (talk NPC)
ANIMS[2] = actor_anim([6])                        # trainer (choice NPC)
ANIMS[3] = actor_anim([7])                        # merchant
ANIMS[4] = actor_anim([8])                        # appraiser
ANIMS[5] = anim([14], [(0, [(0, 2)] * 3)])        # hit effect (playEffect), one-shot
ANIMS[6] = actor_anim([16])                       # follower, slot 0
ANIMS[7] = actor_anim([9, 10])                    # enemy
ANIMS[8] = actor_anim([11])                       # boss
ANIMS[16] = anim([15], [(1, [(0, 4)])] * 6 + [(0, [(0, 3)] * 2)] + [(1, [(0, 4)])] * 2)  # 0-8, 6 one-shot
ANIMS[17] = actor_anim([0, 1, 2])                 # hero, unarmed look (setLook 17)
ANIMS[18] = actor_anim([3, 3, 2])                 # hero, weapon look 18
ANIMS[19] = actor_anim([4, 4, 2])                 # hero, weapon look 19
ANIMS[20] = actor_anim([17])                      # follower, slot 1
ANIMS[44] = anim([13], [(0, [(0, 20)] * 2)] * 11)  # emote, actions 0-10, one-shot (removed after)
ANIMS[47] = anim([12], [(1, [(0, 6)])], flags=2)  # quest arrow, drawn rotated (art points up)

# ---------------------------------------------------------------- s.bin strings
STR = []


def s(text):
    STR.append(text)
    return len(STR) - 1


N_HERO, N_OLD, N_TRAINER, N_APPR, N_BOSS = (s(t) for t in (
    'Hiệp khách', 'Lão nhân', 'Võ sư', 'Giám định sư', 'Hắc Vương'))

# ---------------------------------------------------------------- scripts
# opcodes (notes/data.md 3); operand counts follow GameCanvas's interpreter
SET, IF, JUMP, NOP, SAY, CAPTION, NOTICE, FADE = 0, 1, 2, 3, 5, 6, 7, 9
QUEST, QEND, MARK, MODE, MUSIC, ITEM, GOTO, APPRAISE = 11, 12, 13, 15, 16, 19, 22, 25
P_HERO, P_OLD, P_TRAINER, P_APPR, P_BOSS = 3, 1, 2, 5, 6   # portraits (images 41, 46, 43, 45, 42)


def say(name, text, portrait, emote=-1, actor=0):
    return (SAY, name, s(text), portrait, emote, actor, 1)


def event(key, *ins):
    """One event; a dummy NOP is appended because the last instruction never runs. A jump
    or a failed IF to target t resumes at t + 1; target len-2 ends the event."""
    ins = list(ins) + [(NOP,)]
    return h(key, len(ins)) + b''.join(struct.pack('>bb', i[0], len(i) - 1) + h(*i[1:]) for i in ins)


def obj(oid, an, x, y, d, kind, flags=0, enemy=-1, ev=-1, extra=b''):
    """c.bin object record (FORMATS.md): dir 0 up 1 down 2 left 3 right; kind 0 hero, 1 NPC,
    2 enemy, 3 touch trigger, 4 choice NPC, 5 merchant; flags 16 hidden, 8 hostile, 4 side."""
    return (h(16 + len(extra), oid, an, x, y) + struct.pack('>bbbb', d, kind, flags, enemy)
            + h(ev) + h(*[0] * 8) + extra)


def scene(anims, objs, events):
    return (b'\x00' + struct.pack('>H', len(anims)) + struct.pack('>%dH' % len(anims), *anims)
            + struct.pack('>H', len(objs)) + b''.join(objs) + b'\x00'
            + struct.pack('>b', len(events)) + b''.join(events))


HOSTILE = 8 | 4
# Scene 0, village. Hero spawns at (160,352) facing up; NPC row at y 272; two enemies at y 128;
# the gate (door trigger 9) in the top wall at (160,28).
# Every scene lists the hero looks 17, 18, 19: loadGame sets a saved weapon look before it loads
# other anims.
SCENE0 = scene([17, 18, 19, 0, 1, 2, 3, 4, 7], [
    obj(1, 17, 160, 352, 0, 0, ev=0),                                  # hero, entry event 0
    obj(2, 1, 64, 272, 1, 1, ev=1),                                    # old man: quest, items
    obj(3, 2, 128, 272, 1, 4, extra=h(s('Ngươi muốn luyện võ không?')) + b'\x02'
        + h(s('Có'), 10, s('Không'), 11)),                             # trainer: choice -> 10/11
    obj(4, 3, 192, 272, 1, 5, extra=b'\x08' + h(0, 1, 2, 3, 11, 13, 18, 21)),  # merchant
    obj(5, 4, 256, 272, 1, 1, ev=4),                                   # appraiser: op 25
    obj(6, 7, 80, 128, 1, 2, HOSTILE, 0, -1),                          # enemy, Enemy.bin row 0
    obj(7, 7, 240, 128, 1, 2, HOSTILE, 1, -1),                         # enemy, Enemy.bin row 1
    obj(9, 0, 160, 28, 1, 3, ev=5),                                    # gate -> scene 1
    obj(10, 0, 128, 296, 1, 3, 16, ev=2),                              # choice "yes" (hidden)
    obj(11, 0, 128, 296, 1, 3, 16, ev=3),                              # choice "no" (hidden)
], [
    # 0 entry: fade in, music 1; first visit only (var 11): caption, two lines, notice
    event(0, (FADE, 0), (MUSIC, 1, 0), (IF, 11, 4, 0, 0, 7),
          (CAPTION, s('Làng Thanh Thủy'), 0),
          say(N_HERO, 'Đây là làng Thanh Thủy. Mình phải tìm lão nhân.', P_HERO),
          say(N_HERO, 'Trước hết, hãy nói chuyện với mọi người.', P_HERO, 1, 1),
          (NOTICE, 0, s('Phím mũi tên: đi lại^FIRE: nói chuyện / tấn công'), 0),
          (SET, 11, 0, 0, 1)),
    # 1 old man: first talk (var 10 == 0) starts quest 0, marks the gate, gives 3 potions,
    #   1 jade and 1000 gold; later talks jump to the last line
    event(1, (IF, 10, 4, 0, 0, 9),
          say(N_OLD, 'Yêu quái chiếm hang phía bắc. Hãy đi qua cổng và diệt nó!', P_OLD),
          (NOTICE, 1, s('Nhiệm vụ mới^Đi qua cổng phía bắc để vào hang.'), 0),
          (QUEST, 0), (MARK, 0, 9), (ITEM, 0, 1, 3), (ITEM, 11, 1, 1), (ITEM, 35, 1, 1000),
          (SET, 10, 0, 0, 1), (JUMP, 10),
          say(N_OLD, 'Cổng ở phía bắc, sau bọn yêu quái.', P_OLD)),
    # 2 trainer's "yes": two enhancement stones (2) and a wash stone (13)
    event(2, say(N_TRAINER, 'Tốt! Cầm lấy đá cường hóa này.', P_TRAINER),
          (ITEM, 2, 1, 2), (ITEM, 13, 1, 1)),
    # 3 trainer's "no"
    event(3, say(N_TRAINER, 'Khi nào muốn thì quay lại.', P_TRAINER)),
    # 4 appraiser: a line, then the appraisal screen
    event(4, say(N_APPR, 'Ta có thể giám định bảo vật cho ngươi.', P_APPR), (APPRAISE,)),
    # 5 gate: fade out, scene 1 at (160,344)
    event(5, (FADE, 1), (GOTO, 1, 160, 344, 0)),
])

# Scene 1, cave. Hero spawns at (160,344) facing up; a wall across row 12 with a 2-cell gap at
# x 144..176 holds the boss trigger 21 (160,204); boss 20 at (160,64) beyond it; two enemies at
# y 256; the way back (trigger 24) in the bottom-left corner (24,376).
SCENE1 = scene([17, 18, 19, 0, 7, 8], [
    obj(1, 17, 160, 344, 0, 0, ev=0),                                  # hero, entry event 0
    obj(20, 8, 160, 64, 1, 2, HOSTILE, 2, 3),                          # boss; slain: event 3
    obj(21, 0, 160, 204, 1, 3, ev=1),                                  # boss fight trigger
    obj(22, 7, 64, 256, 1, 2, HOSTILE, 0, -1),                         # enemy
    obj(23, 7, 256, 256, 1, 2, HOSTILE, 0, -1),                        # enemy
    obj(24, 0, 24, 376, 1, 3, ev=2),                                   # way back -> scene 0
], [
    # 0 entry: fade in, music 2; first visit only (var 12): caption, a line, quest 0 ends,
    #   quest 1 starts, marker on the boss
    event(0, (FADE, 0), (MUSIC, 2, 0), (IF, 12, 4, 0, 0, 8),
          (CAPTION, s('Hang phía bắc'), 1),
          say(N_HERO, 'Hang tối quá... Yêu quái ở đâu đó phía trước.', P_HERO),
          (QEND,), (QUEST, 1), (MARK, 1, 20), (SET, 12, 0, 0, 1)),
    # 1 boss trigger (hides itself once run): the boss shouts (emote 4 on it), boss fight on 20
    event(1, say(N_BOSS, 'Kẻ nào dám xông vào đây?!', P_BOSS, 4, 20), (MODE, 2, 20)),
    # 2 way back: fade out, scene 0 at (160,80) below the gate
    event(2, (FADE, 1), (GOTO, 0, 160, 80, 0)),
    # 3 boss slain: last words, boss fight off, quest 1 ends, a sword (19) as reward
    event(3, say(N_BOSS, 'Không thể nào...', P_BOSS), (MODE, 0, 0), (QEND,), (ITEM, 19, 1, 1),
          say(N_HERO, 'Xong rồi. Về báo tin cho lão nhân thôi.', P_HERO)),
])

# ---------------------------------------------------------------- maps (p0.bin entry = scene)
MAP0 = ['#' * 20, '#' * 9 + 'DD' + '#' * 9] + ['#' + '.' * 18 + '#'] * 22 + ['#' * 20]
MAP0[9] = MAP0[10] = '#...##........##...#'   # two pillars
MAP1 = ['X' * 20] + ['X' + ',' * 18 + 'X'] * 23 + ['X' * 20]
MAP1[12] = 'X' * 9 + ',,' + 'X' * 9                # wall with the boss gap
MAP1[23] = 'XDD' + ',' * 16 + 'X'                  # way back
TILE = {'.': (1, 0), '#': (2, 1), ',': (3, 0), 'X': (4, 1), 'D': (5, 0)}  # char: (tile+1, blocked)


def mapentry(rows):  # u8 2 layers, each: s8 flag, s16 cols, s16 rows, s8 tileW, s8 tileH, cells
    def layer(cells, fmt):
        return struct.pack('>bhhbb', 0, 20, 25, 16, 16) + struct.pack('>%d%s' % (len(cells), fmt), *cells)
    t = [TILE[c] for r in rows for c in r]
    return b'\x02' + layer([v[0] for v in t], 'h') + layer([v[1] for v in t], 'b')


# ---------------------------------------------------------------- goods.bin
# (name, description, price, type, level, icon, sprite, flags, attack, defense, use)
# type: 0 consumable, 1 enhance stone, 2 wash stone, 3 other (no bag menu), 4 weapon, 5/6 armour.
# level: stone success %; icon: ui_goods.png cell 0-18; sprite: weapon look anim (17 none);
# flags: bit 0 bound (cannot sell), bit 1 not in the catalogue shop; attack + defense = base
# value (a stone's bonus per enhancement); use: hp healed.
GOODS = [('Thuốc hồi phục', 'Hồi 50 sinh lực.', 50, 0, 0, 0, 17, 0, 0, 0, 50),
         ('Đại hồi phục', 'Hồi 150 sinh lực.', 150, 0, 0, 1, 17, 0, 0, 0, 150)]
GOODS += [('Đá cường hóa %d' % k, 'Cường hóa trang bị, tỷ lệ %d%%.' % (100 - 5 * k),
           100 * k, 1, 100 - 5 * k, 2, 17, 0, k + 1, 0, 0) for k in range(1, 10)]  # 2-10
GOODS += [('Thần bí bảo ngọc', 'Dùng để giám định.', 200, 3, 0, 3, 17, 0, 0, 0, 0),         # 11
          ('Đá cường hóa cao cấp', 'Cường hóa chắc chắn thành công.', 2000, 1, 100, 4, 17, 2, 12, 0, 0)]
GOODS += [('Đá tẩy điểm %d' % k, 'Tẩy điểm cường hóa của trang bị.', 200 * k, 2, 100, 5, 17, 0,
           0, 0, 0) for k in range(1, 5)]                                                    # 13-16
GOODS += [('Bùa hộ mệnh', 'Vật phẩm giới hạn, tối đa 9.', 500, 3, 0, 6, 17, 2, 0, 0, 0),   # 17
          ('Kiếm gỗ', 'Vũ khí tập luyện.', 100, 4, 0, 7, 18, 0, 5, 0, 0),                   # 18
          ('Kiếm sắt', 'Vũ khí thường dùng.', 400, 4, 0, 8, 19, 0, 12, 0, 0),               # 19
          ('Bảo kiếm', 'Vũ khí quý.', 3000, 4, 0, 9, 19, 2, 25, 0, 0),                      # 20
          ('Áo vải', 'Áo giáp nhẹ.', 100, 5, 0, 10, 17, 0, 0, 3, 0),                        # 21
          ('Áo giáp sắt', 'Áo giáp nặng.', 600, 5, 0, 11, 17, 0, 0, 8, 0),                  # 22
          ('Mũ da', 'Mũ nhẹ.', 80, 6, 0, 12, 17, 0, 0, 2, 0),                               # 23
          ('Giày da', 'Giày bền.', 300, 6, 0, 13, 17, 0, 0, 5, 0),                          # 24
          ('Đại đao', 'Vũ khí nặng.', 900, 4, 0, 8, 18, 0, 18, 0, 0),                       # 25
          ('Tiên đan', 'Hồi 500 sinh lực.', 800, 0, 0, 1, 17, 0, 0, 0, 500),                # 26
          ('Thần kiếm', 'Vũ khí thần.', 9000, 4, 0, 9, 19, 2, 40, 0, 0),                    # 27
          ('Khiên', 'Khiên gỗ.', 700, 6, 0, 12, 17, 0, 0, 10, 0),                           # 28
          ('Áo choàng', 'Áo choàng phép.', 1200, 5, 0, 11, 17, 0, 0, 12, 0),               # 29
          ('Lông chim', 'Vật phẩm nhiệm vụ.', 10, 3, 0, 14, 17, 2, 0, 0, 0),               # 30
          ('Thần giáp', 'Giáp thần.', 9000, 5, 0, 11, 17, 2, 0, 30, 0),                     # 31
          ('Quặng sắt', 'Nguyên liệu.', 30, 3, 0, 15, 17, 0, 0, 0, 0),                      # 32
          ('Da thú', 'Nguyên liệu.', 30, 3, 0, 16, 17, 0, 0, 0, 0),                         # 33
          ('Thư tín', 'Thư của lão nhân.', 0, 3, 0, 17, 17, 3, 0, 0, 0),                    # 34
          ('Ngân lượng', 'Tiền.', 0, 3, 0, 18, 17, 3, 0, 0, 0)]                             # 35 gold

TASKS = [('Lời nhờ của lão nhân', 'Đi qua cổng phía bắc của làng.'),
         ('Diệt Hắc Vương', 'Đánh bại Hắc Vương trong hang phía bắc.')]

# Enemy.bin: (name, level, hp, attack, defense, speed, exp, gold, range px, cooldown ticks)
ENEMIES = [('Yêu tinh', 1, 20, 6, 1, 1, 5, 10, 64, 30),
           ('Sơn tặc', 2, 40, 9, 2, 2, 9, 20, 80, 25),
           ('Hắc Vương', 5, 120, 10, 3, 2, 60, 500, 120, 24)]

# Fee.bin offers 0-13: (name, description, success text, messageCount, pricePerMessage, confirm)
OFFERS = [('Mở cửa hàng', 'Mở siêu cấp cửa hàng.', 'Đã mở cửa hàng.', 1, 2, 1),
          ('Hồi sinh', 'Hồi sinh tại chỗ, tặng 20 thuốc.', 'Hồi sinh thành công.', 1, 2, 1),
          ('Đá cao cấp x5', 'Nhận 5 đá cường hóa cao cấp.', 'Đã nhận đá.', 1, 2, 1),
          ('Đá tẩy điểm x3', 'Nhận 3 đá tẩy điểm.', 'Đã nhận đá.', 1, 2, 1),
          ('Bùa hộ mệnh x5', 'Nhận 5 bùa hộ mệnh.', 'Đã nhận bùa.', 1, 2, 1),
          ('Bộ thần binh', 'Nhận Thần kiếm và Thần giáp.', 'Đã nhận bộ thần binh.', 2, 2, 1)]
OFFERS += [('Mở chương %d' % k, 'Mở khóa chương %d.' % k, 'Đã mở chương %d.' % k, 1, 2, 1)
           for k in range(2, 6)]                                                        # 6-9
OFFERS += [('20000 lượng', 'Nhận 20000 lượng.', 'Đã nhận 20000 lượng.', 1, 2, 1),
           ('Nhân đôi kinh nghiệm', 'Kinh nghiệm x2 vĩnh viễn.', 'Đã nhân đôi kinh nghiệm.', 2, 2, 1),
           ('Tăng 5 cấp', 'Tăng ngay 5 cấp.', 'Đã tăng 5 cấp.', 1, 2, 1),
           ('Diệt quái', 'Diệt quái xung quanh, nhận 4000 lượng.', 'Đã diệt quái.', 1, 2, 1)]

# Skill.bin: 4 disciples x 9 levels, row = disciple*9 + level-1: (name, description, capacity, percent)
SKILLS = [(n, 'Cấp %d: sát thương %d%% công kích.' % (lv, 100 + 25 * (lv - 1)), 100 + 10 * (lv - 1),
           100 + 25 * (lv - 1)) for n in ('Hỏa Long', 'Băng Phượng', 'Lôi Hổ', 'Phong Ưng')
          for lv in range(1, 10)]


# ---------------------------------------------------------------- write everything
def table(rows, fmt):  # u16 N, then rows of UTF strings (str) and numbers (per fmt char)
    out = struct.pack('>H', len(rows))
    for r in rows:
        strs = [v for v in r if isinstance(v, str)]
        out += b''.join(utf(v) for v in strs) + struct.pack('>' + fmt, *r[len(strs):])
    return out


def main():
    os.makedirs(RES, exist_ok=True)
    for name, (w, hh, fill, line, c, r) in UI.items():
        write(name, png(w, hh, fill, line, c, r))
    # 5 gauges + 5 dark overlays, drawn over a gauge's empty part
    write('skill_icon.png', png(200, 30, None, 0x203050, 10, 1, [0x5080C0] * 5 + [0x203050] * 5))
    write('ui_goods.png', png(304, 16, None, 0x000000, 19, 1, hues(19)))  # 19 item icons
    write('mian_menu_str.png', png(80, 120, None, 0x604020, 1, 6, hues(6)))  # 6 menu labels stacked
    write(*TILES)
    write('ai.bin', packed([sized(png(w, hh, c, 0x000000)) for _, w, hh, c in FRAMES]))
    write('a.bin', packed([struct.pack('>H', len(a)) + a for a in ANIMS]))
    write('c.bin', packed([SCENE0, SCENE1]))
    write('p0.bin', packed([mapentry(MAP0), mapentry(MAP1)]))
    write('s.bin', struct.pack('>H', len(STR)) + b''.join(utf(t) for t in STR))
    write('goods.bin', b'\x00' + table(GOODS, 'hbbbbbhhh'))
    write('task.bin', b'\x00' + table(TASKS, ''))
    write('Enemy.bin', table(ENEMIES, 'h' * 9))
    write('Fee.bin', table(OFFERS, 'hhb'))
    write('Skill.bin', table(SKILLS, 'hh'))
    names = ', '.join('"%s"' % f[0] for f in FRAMES)
    with open(os.path.join(SRC, 'ImageNames.java'), 'w') as f:
        f.write('package unnamed;\n\n/** Frame image names, index = ai.bin entry (generated by '
                'tools/gen_data.py). */\npublic final class ImageNames {\n'
                '\tpublic static final String[] names = { %s };\n}\n' % names)
    with open(os.path.join(SRC, 'MapResources.java'), 'w') as f:
        f.write('package unnamed;\n\n/** Tile sheet names and the sheet ids of each map (generated '
                'by tools/gen_data.py). */\npublic final class MapResources {\n'
                '\tpublic static final String[] imageNames = { "%s" };\n'
                '\tpublic static final int[][] sheetIds = { { 0 }, { 0 } };\n}\n' % TILES[0])
    check()


# ---------------------------------------------------------------- self-check (re-parse)
class R:  # big-endian reader over bytes
    def __init__(self, b, p=0):
        self.b, self.p = b, p

    def n(self, f):
        v = struct.unpack_from('>' + f, self.b, self.p)
        self.p += struct.calcsize('>' + f)
        return v if len(f) > 1 else v[0]

    def utf(self):
        ln = self.n('H')
        self.p += ln
        return self.b[self.p - ln:self.p].decode('utf-8')


def load(name):
    return open(os.path.join(RES, name), 'rb').read()


def entries(name):  # like openPackedEntry + entrySize: contiguous entries, share -1
    b = load(name)
    n = struct.unpack_from('>H', b)[0]
    ends = [struct.unpack_from('>ih', b, 2 + 6 * i) for i in range(n)]
    base = 2 + 6 * n
    assert all(sh == -1 for _, sh in ends) and base + ends[-1][0] == len(b), name
    return [b[base + (ends[i - 1][0] if i else 0):base + ends[i][0]] for i in range(n)]


def check():
    ai = entries('ai.bin')
    assert all(e[2:10] == b'\x89PNG\r\n\x1a\n' and struct.unpack_from('>H', e)[0] == len(e) - 2 for e in ai)
    anims = []
    for e in entries('a.bin'):          # u16, then one Animation body read exactly
        r = R(e, 2)
        fl, nf = r.n('bB')
        fr = [r.n('h') for _ in range(nf)]
        acts = []
        for _ in range(r.n('B')):
            ns, loop = r.n('Bb')
            st = [r.n('BB') for _ in range(ns)]
            assert ns and all(0 <= f < nf and t >= 1 for f, t in st)
            acts.append(st)
        assert r.p == len(e) and all(0 <= f < len(ai) for f in fr) and (fl & 1 or nf)
        anims.append((fl, fr, acts))
    assert len(anims) >= 66 and len(anims[44][2]) == 11 and len(anims[16][2]) >= 9 and anims[47][0] & 2
    counts = {}
    for f, hdr, nutf, fmt in (('s.bin', 0, 0, ''), ('goods.bin', 1, 2, 'hbbbbbhhh'),
                              ('task.bin', 1, 2, ''), ('Enemy.bin', 0, 1, 'h' * 9),
                              ('Fee.bin', 0, 3, 'hhb'), ('Skill.bin', 0, 2, 'hh')):
        r = R(load(f), hdr)
        counts[f] = r.n('H')
        for _ in range(counts[f] if f != 's.bin' else 0):
            for _ in range(nutf):
                r.utf()
            if fmt:
                r.n(fmt)
        while f == 's.bin' and r.p < len(r.b):
            r.utf()
        assert r.p == len(r.b), f
    ng, nstr = counts['goods.bin'], counts['s.bin']
    assert ng >= 36 and counts['Fee.bin'] >= 14 and counts['Skill.bin'] >= 36
    maps = entries('p0.bin')
    need = {0: 4, 1: 5, 2: 1, 3: 0, 5: 6, 6: 2, 7: 3, 9: 1, 11: 1, 12: 0, 13: 2, 15: 2, 16: 2,
            19: 3, 22: 4, 25: 0}
    for si, sc in enumerate(entries('c.bin')):   # readObjects, readGroups, loadScript
        r = R(sc)
        r.p += 1 + r.n('b')
        al = [r.n('H') for _ in range(r.n('H'))]
        objs = {}
        for _ in range(r.n('H')):
            st = r.p
            L, oid, an, x, y, d, kind, fl, en, ev = r.n('Hhhhhbbbbh')
            r.p, tg = st + 32, []
            if kind == 4:
                assert r.n('h') < nstr
                tg = [r.n('hh') for _ in range(r.n('b'))]
                assert all(t < nstr for t, _ in tg)
            if kind == 5:
                assert all(0 <= r.n('h') < ng for _ in range(r.n('b')))
            assert r.p == st + 16 + L and an in al and en < counts['Enemy.bin']
            objs[oid] = (x, y, kind, ev, [a for _, a in tg])
        assert r.n('b') == 0
        evs = []
        for _ in range(r.n('b')):
            r.n('h')
            evs.append([])
            for _ in range(r.n('h')):
                op, n = r.n('bb')
                evs[-1].append((op,) + (r.n('h' * n) if n > 1 else (r.n('h'),) if n else ()))
        hero = [o for o in objs.values() if o[2] == 0][0]
        assert r.p == len(sc) and evs[hero[3]][0] == (FADE, 0)
        assert all(o[3] < len(evs) and all(t in objs for t in o[4]) for o in objs.values())
        for e in evs:
            assert e[-1] == (NOP,)
            for i in e:
                a = i[1:]
                assert len(a) == need[i[0]], i
                assert i[0] != SAY or (a[0] < nstr and a[1] < nstr and (a[3] == -1 or a[4] in objs))
                assert i[0] not in (CAPTION, NOTICE) or a[i[0] - 6] < nstr
                assert i[0] != MARK or a[1] in objs and a[0] < counts['task.bin']
                assert i[0] != MODE or a[0] != 2 or a[1] in objs
                assert i[0] not in (IF, JUMP) or a[-1] <= len(e) - 2
                assert i[0] != ITEM or a[0] < ng
                assert i[0] != QUEST or a[0] < counts['task.bin']
                assert i[0] != GOTO or a[0] < len(maps)
        # p0 entry: 2 layers of 16-px cells; every actor stands on a cell reachable from the hero
        m = R(maps[si])
        assert m.n('B') == 2
        for k in range(2):
            fl, cols, rows, tw, th = m.n('bhhbb')
            cells = m.n(('h' if k == 0 else 'b') * cols * rows)
        assert m.p == len(m.b) and cols * tw >= 280 and rows * th >= 360
        seen, todo = {(hero[0] // 16, hero[1] // 16)}, [(hero[0] // 16, hero[1] // 16)]
        while todo:
            c, rr = todo.pop()
            for nc, nr in ((c + 1, rr), (c - 1, rr), (c, rr + 1), (c, rr - 1)):
                if 0 <= nc < cols and 0 <= nr < rows and not cells[nr * cols + nc] and (nc, nr) not in seen:
                    seen.add((nc, nr))
                    todo.append((nc, nr))
        assert all((o[0] // 16, o[1] // 16) in seen for o in objs.values()), si
    print('ok: %d images, %d frames, %d anims, %d strings, %d goods, %d scenes' % (
        len(UI) + 3, len(ai), len(anims), nstr, ng, len(maps)))


if __name__ == '__main__':
    main()
