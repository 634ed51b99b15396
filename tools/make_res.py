#!/usr/bin/env python3
"""Writes the game's placeholder resources under src/main/resources: sprite sets, tracks,
the sine table, digit strips, bar and background pictures and silent music.
No art exists: sprites are drawn with the sprite format's rectangle and string clips."""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

FILL, RECT, TEXT = 6666, 6409, 6667  # clip types, as GameUtil.getClipType reads them
WHITE, BLACK, YELLOW, GRAY, DARK, RED = 0xFFFFFF, 0x000000, 0xFFFF00, 0x808080, 0x202040, 0xFF3030


def write(path, data):
    path = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def png(width, height, pixel):
    rows = b''.join(b'\0' + b''.join(struct.pack('>I', pixel(x, y)) for x in range(width)) for y in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


class Pack:
    """A sprite set: clips, parts (lists of placed clips) and actors (actions of frames)."""

    def __init__(self):
        self.strings, self.clips, self.actors = [], [], []

    def clip(self, kind, color, w=0, h=0):
        c = (kind, color >> 16, color & 0xFFFF, w, h)
        if c not in self.clips:
            self.clips.append(c)
        return self.clips.index(c)

    def text(self, s, color=WHITE):
        if s not in self.strings:
            self.strings.append(s)
        return self.clip(TEXT + self.strings.index(s), color)

    def fill(self, color, w, h):
        return self.clip(FILL, color, w, h)

    def rect(self, color, w, h):
        return self.clip(RECT, color, w, h)

    def actor(self, actions):
        """actions: a list of actions, each a list of (part, ticks); a part is a list of (clip, x, y)."""
        self.actors.append(actions)

    def data(self):
        out = bytearray(b'\1\0')  # image indexes, no sounds
        out += struct.pack('>h', 1) + utf('res/ks/blank.png')
        out += struct.pack('>h', len(self.strings)) + b''.join(utf(s) for s in self.strings)
        out += struct.pack('>h', len(self.clips)) + b''.join(struct.pack('>5H', *c) for c in self.clips)
        out += struct.pack('>h', len(self.actors))
        for actions in self.actors:
            parts = []
            for action in actions:
                for part, _ in action:
                    if part not in parts:
                        parts.append(part)
            out += struct.pack('>hb', len(parts), 0)
            for part in parts:
                out += struct.pack('>h', len(part)) + b''.join(struct.pack('>hhhb', *c, 0) for c in part)
            out += struct.pack('>h', len(actions))
            for action in actions:
                out += struct.pack('>h', len(action))
                out += b''.join(struct.pack('>hBB', parts.index(p), 0, t) for p, t in action)
                out += struct.pack('>h', 0)
            out += struct.pack('>hh', 1, 0)
        return bytes(out)


def still(part, ticks=1):
    return [(part, ticks)]


def blank(p):
    return [(p.fill(BLACK, 0, 0), 0, 0)]


def entry(p, label, y, w=150, x=0):
    """A menu entry at y: frame 0 selected (filled), frame 1 not."""
    return [[(p.fill(YELLOW, w, 24), x, y), (p.text(label, BLACK), x, y)],
            [(p.rect(WHITE, w, 24), x, y), (p.text(label, WHITE), x, y)]]


def menu_action(p, label, y, w=150, x=0):
    a, b = entry(p, label, y, w, x)
    return [(a, 1), (b, 1)]


def title(p, s, y=-125):
    return [(p.fill(DARK, 200, 24), 0, y), (p.text(s, YELLOW), 0, y)]


def soft(p, left, right):
    part = []
    if left:
        part += [(p.text(left, WHITE), -84, 148)]
    if right:
        part += [(p.text(right, WHITE), 84, 148)]
    return part


def ui():
    p = Pack()
    p.actor([[(title(p, '是否开启音乐?', -20) + soft(p, '开启', '关闭'), 10)],
             [(title(p, '载入中...', -20), 5)]])                                         # 0 music prompt
    p.actor([[([(p.fill(DARK, 240, 60), 0, -40), (p.text('极速赛车', YELLOW), 0, -40)], 10),
              ([(p.fill(DARK, 240, 60), 0, -40), (p.text('极速赛车', YELLOW), 0, -40),
                (p.text('按任意键继续', WHITE), 0, 60)], 10)]])                           # 1 title
    menu = [still(blank(p)) for _ in range(36)]                                          # 2 menus
    for i, label in enumerate(['开始游戏', '免费短信', '游戏攻略', '更多游戏', '声音设置', '帮助关于', '退出游戏']):
        menu[27 + i if 0 < i < 4 else 12 + i] = menu_action(p, label, -96 + i * 30)
    for i, label in enumerate(['继续比赛', '氮气补充', '无敌护盾', '声音设置', '帮助关于', '退出比赛']):
        menu[20 + i] = menu_action(p, label, -80 + i * 30)
    for i in range(5):
        menu[31 + i] = menu_action(p, '免费短信 %d' % (i + 1), -80 + i * 30)
    menu[26] = still(title(p, '主菜单', -120) + soft(p, '确定', ''))
    menu[10] = still(title(p, '暂停', -120) + soft(p, '确定', '返回'))
    menu[27] = [(title(p, '主菜单', -120), 2), (title(p, '主菜单', -120), 2), (title(p, '主菜单', -120), 2)]
    menu[19] = [(title(p, '暂停', -120), 2), (title(p, '暂停', -120), 2)]
    p.actor(menu)
    p.actor([[([(p.text('载入中...', WHITE), 0, 100), (p.rect(WHITE, 202, 10), 0, 120),
                (p.fill(YELLOW, 20 * (i + 1), 6), 20 * (i + 1) // 2 - 100, 120)], 1) for i in range(10)]])  # 3 loading
    p.actor([still(title(p, '帮助') + soft(p, '', '返回'))])                                   # 4 help
    p.actor([still(title(p, '声音设置') + [(p.text('音乐:关', WHITE), 0, -40)] + soft(p, '', '返回'))]
            + [still(title(p, '声音设置') + [(p.text('音乐:开  音量', WHITE), 0, -40)]
                     + [(p.fill(YELLOW, 20, 20) if k < v else p.rect(WHITE, 20, 20), -50 + k * 25, 0) for k in range(5)]
                     + soft(p, '', '返回')) for v in range(1, 6)])                               # 5 sound
    p.actor([still(title(p, '关于') + soft(p, '', '返回'))])                                   # 6 about
    p.actor([menu_action(p, s, -40 + i * 40) for i, s in enumerate(['继续比赛', '升级商店', '重置进度'])]
            + [still(title(p, '赛车菜单') + soft(p, '确定', '返回'))])                            # 7 car menu
    worlds = []
    for w, name in enumerate(['绿野草原', '金色沙漠', '冰雪山谷', '午夜都市']):
        y = -80 + w * 50
        worlds += [still([(p.fill(YELLOW, 160, 36), 0, y), (p.text(name, BLACK), 0, y)]),
                   still([(p.rect(WHITE, 160, 36), 0, y), (p.text(name, WHITE), 0, y)]),
                   still([(p.fill(GRAY, 160, 36), 0, y), (p.text(name + ' (未开启)', DARK), 0, y)])]
    p.actor(worlds + [still(title(p, '选择世界') + soft(p, '确定', '返回'))])                  # 8 worlds
    cars = []
    for c, (name, color) in enumerate([('疾风号', 0xE03030), ('闪电号', 0x3060E0), ('雷霆号', 0x30B030)]):
        cars.append([(title(p, '选择赛车') + [(p.text('< ' + name + ' >', YELLOW), 0, -60),
                                              (p.fill(color, 90, 40), 0, 10), (p.rect(WHITE, 90, 40), 0, 10),
                                              (p.text('速度', WHITE), -60, 108), (p.text('加速', WHITE), -60, 123),
                                              (p.text('安全', WHITE), -60, 138)] + soft(p, '确定', '返回'), 1)])
    p.actor(cars)                                                                         # 9 car select
    shop = [still(blank(p)) for _ in range(3)]
    rows = [('速度', -59), ('加速', -24), ('安全', 11), ('购买金币', 30)]
    for s in range(4):
        part = title(p, '升级商店') + [(p.text('金币', WHITE), -70, -90)]
        for r, (label, y) in enumerate(rows):
            x, w = (70, 90) if r == 3 else (-85, 50)
            y = 35 if r == 3 else y
            part += [(p.fill(YELLOW, w, 22) if r == s else p.rect(WHITE, w, 22), x, y + 4),
                     (p.text(label, BLACK if r == s else WHITE), x, y + 4)]
        shop.append(still(part))
    shop += [still(soft(p, '下一关', '')), still(soft(p, '', '主菜单')), still(soft(p, '', '返回')), still(soft(p, '重赛', ''))]
    p.actor(shop)                                                                         # 10 shop
    levels = [still(title(p, name, -95)) for name in ['绿野草原', '金色沙漠', '冰雪山谷', '午夜都市']]
    for i in range(3):
        y, label = -52 + i * 50, '第%d关' % (i + 1)
        levels.append([([(p.fill(YELLOW, 150, 36), 0, y), (p.text(label, BLACK), 0, y)], 1),
                       ([(p.rect(WHITE, 150, 36), 0, y), (p.text(label, WHITE), 0, y)], 1),
                       ([(p.fill(GRAY, 150, 36), 0, y), (p.text(label + ' (未开启)', DARK), 0, y)], 1)])
    levels.append(still(title(p, '选择关卡') + soft(p, '确定', '返回')))
    levels.append(still([(p.fill(YELLOW, 14, 14), 0, 0), (p.rect(RED, 14, 14), 0, 0)]))
    p.actor(levels)                                                                       # 11 levels
    p.actor([still(blank(p))])                                                            # 12
    p.actor([[(blank(p), 10)]])                                                           # 13 help hint
    p.actor([still(title(p, '恭喜通关') + [(p.text(s, YELLOW), 0, 0)]) for s in ['疾风号', '闪电号', '雷霆号']])  # 14 ending
    p.actor([still([(p.fill(DARK, 170, 56), 0, -3), (p.rect(YELLOW, 170, 56), 0, -3)])])   # 15 pause overlay
    result = [(p.text(s, WHITE), -70, y) for s, y in
              [('名次', -36), ('时间', -11), ('奖金', 13), ('纪录奖励', 37), ('金币', 61), ('连撞奖励', 85), ('总计', 109)]]
    p.actor([still(title(p, '比赛结果', -100) + result + soft(p, '确定', '')),
             still([(p.text('新纪录', RED), -60, 0)])])                                   # 16 result
    p.actor([still([(p.fill(DARK, 240, 30), 0, -145), (p.text('极速赛车', YELLOW), 0, -145)])])  # 17 header
    p.actor([still([(p.fill(DARK, 224, 270), 0, -10), (p.rect(YELLOW, 224, 270), 0, -10)])])   # 18 text panel
    return p


def sizes(p, color, widths, height):
    """Seven actions of one frame: a stand sprite of decreasing size, its foot at the position."""
    return [still([(p.fill(color, w, int(w * height)), 0, -int(w * height) // 2)]) for w in widths]


def effect():
    p = Pack()
    p.actor([still([(p.rect(WHITE, 64, 8), 0, 0), (p.fill(YELLOW, 3 * a, 6), 3 * a // 2 - 31, 0)]) for a in range(21)])  # 0 speed
    p.actor([[([(p.text(s, YELLOW), 0, -40)], 12) for s in ['3', '2', '1', 'GO!']],
             [([(p.text('完美起步!', YELLOW), 0, -60)], 10), ([(p.text('完美起步!', WHITE), 0, -60)], 10)]])  # 1 countdown
    for color in [0x1E781E, 0xB4823C, 0x1E5A3C, 0x3C3C78]:                                  # 2..5 roadside
        p.actor(sizes(p, color, [48, 36, 28, 20, 14, 10, 6], 2))
    p.actor([[([(p.rect(WHITE, 10 * k, 10 * k), 0, 0)], 2) for k in range(1, 5)]] * 2)    # 6 spin
    icons = [[(p.rect(WHITE, 28, 28), 0, 0), (p.text(s, YELLOW), 0, 0)] for s in ['盾', '氮', '弹', '电', '蕉']]
    p.actor([[(i, 2), (i + [(p.rect(YELLOW, 30, 30), 0, 0)], 2)] for i in icons]
            + [still([(p.rect(WHITE, 28, 28), 0, 0)]), still([(p.fill(GRAY, 28, 28), 0, 0)])])  # 7 items
    p.actor(sizes(p, 0xFFD700, [24, 18, 14, 10, 8, 6, 4], 1))                              # 8 coin
    p.actor(sizes(p, 0xFF8C00, [32, 24, 18, 14, 10, 8, 6], 1))                             # 9 item box
    p.actor([still([(p.text('名次', WHITE), -90, -150), (p.text('时间', WHITE), 30, -150),
                    (p.text('圈', WHITE), 30, -130), (p.text(s, c), -90, 120)])
             for s, c in [('疾风号', 0xE03030), ('闪电号', 0x3060E0), ('雷霆号', 0x30B030)]])  # 10 HUD
    p.actor([[([(p.fill(YELLOW, 6, 6), d * 20, -8 * k)], 2) for k in range(3)] for d in [-1, 1]])  # 11 wall sparks
    p.actor([[([(p.rect(RED, 60, 40), 0, -10)], 2), ([(p.rect(YELLOW, 60, 40), 0, -10)], 2)]])  # 12 lock
    p.actor([[([(p.text('+10', YELLOW), 0, -30 - 6 * k)], 2) for k in range(4)]])            # 13 coin
    p.actor([[([(p.text(s, YELLOW), 0, -30 - 6 * k)], 2) for k in range(4)]
             for s in ['护盾', '双倍氮气', '导弹', '闪电', '香蕉皮']])                            # 14 item got
    p.actor([[([(p.fill(WHITE, 8 * k, 8 * k), 0, -10)], 2) for k in range(1, 4)]])          # 15 crash
    p.actor([[([(p.fill(YELLOW, 4, 4), 10 * k - 10, -20)], 2) for k in range(3)]])           # 16 coin spark
    p.actor([[([(p.fill(YELLOW, 4, 20), 4 * k, -30 + 10 * k)], 2) for k in range(3)]])       # 17 lightning
    p.actor(sizes(p, 0xF0E040, [20, 16, 12, 9, 7, 5, 3], 0.5))                            # 18 banana
    p.actor([[([(p.rect(WHITE, 84, 8), 0, 0), (p.fill(0x00C0FF, 4 * f, 6), 2 * f - 41, 0)], 1) for f in range(21)]
             + [([(p.fill(YELLOW, 84, 8), 0, 0)], 1)]])                                   # 19 nitro
    faces = []
    for side, (x, y, name) in enumerate([(-90, -135, '教练'), (90, 125, '我')]):
        for pose, color in enumerate([0x4080C0, 0xC08040, 0x40C080]):
            faces.append(still([(p.fill(color, 44, 44), x, y), (p.text(name, WHITE), x, y)]))
    p.actor(faces)                                                                        # 20 tutorial
    p.actor([[([(p.fill(DARK, 200, 40), 0, -40), (p.text('第%d世界 %s' % (w + 1, n), YELLOW), 0, -40)], 20)]
             for w, n in enumerate(['绿野草原', '金色沙漠', '冰雪山谷', '午夜都市'])])           # 21 race intro
    for s in ['过关!', '失败..']:                                                          # 22 win, 23 lose
        p.actor([[([(p.fill(DARK, 120, 40), 0, -60), (p.text(s, YELLOW), 0, -60)], 5),
                  ([(p.fill(DARK, 120, 40), 0, -60), (p.text(s, WHITE), 0, -60)], 5)]])
    p.actor([[([(p.text(s, YELLOW), -6, 0)], 4), ([(p.text(s, GRAY), -6, 0)], 4)] for s in ['v', '<', '>']])  # 24 arrows
    for color in [WHITE, YELLOW]:                                                         # 25 AI, 26 player
        p.actor([still([(p.text(str(c + 1), color), 0, -30)]) for c in range(6)])
    p.actor([still([(p.text('暂停', WHITE), -14, -6)]), still([(p.text('菜单', WHITE), 14, -6)])])  # 27 soft keys
    return p


def racer():
    p = Pack()
    for color in [0xE03030, 0x3060E0, 0x30B030]:
        for w in [64, 52, 42, 34, 26, 18, 10]:
            h = w * 5 // 8
            body = [(p.fill(BLACK, w, h // 3), 0, h // 3), (p.fill(color, w, h * 2 // 3), 0, 0)]
            shield = [(p.rect(0x00FFFF, w + 6, h + 6), 0, 0)]
            flame = [(p.fill(0xFF8000, w // 3, h // 3), 0, h * 2 // 3)]
            looks = [body, body + shield, body + flame, body + flame + shield]
            # 13..21 shielded, 22..30 on nitro, 31..39 both
            p.actor([still(looks[0 if a < 13 else 1 if a < 22 else 2 if a < 31 else 3]) for a in range(40)])
    return p


def splash():
    p = Pack()
    for s in ['', '', '极速赛车']:
        p.actor([[([(p.text(s or ' ', WHITE), 0, 0)], 15), ([(p.text(s or ' ', YELLOW), 0, 0)], 15)]])
    return p


def track(radius_x, radius_z, sections=40, width=200):
    """A closed loop in travel order: right edge point, then left; coins, item boxes, roadside models."""
    out = struct.pack('>h', sections)
    for i in range(sections):
        a = 2 * math.pi * i / sections
        b = 2 * math.pi * (i + 0.5) / sections

        def at(angle, r):  # travel goes with the angle; the left side is outside the loop
            return round((radius_x + r) * math.cos(angle) / 2), round((radius_z + r) * math.sin(angle) / 2)
        objects = []
        if i % 4 == 1:
            objects += [struct.pack('>hhbbhb', *at(b, r), 2, 0, 0, 1) for r in (-100, 0, 100)]   # coins
        elif i % 4 == 3:
            objects += [struct.pack('>hhbbhb', *at(b, r), 2, 0, 0, 2) for r in (-80, 80)]       # item boxes
        if i % 2 == 0:
            objects.append(struct.pack('>hhbbhb', *at(b, 500), 2, 10, 0, 0))                  # tree
            objects.append(struct.pack('>hhbbbbhb', *at(b, -500), 0, 40, 40, 40, 0, i // 2 % 6))  # roadside model
        out += struct.pack('>hhhhb', *at(a, -width), *at(a, width), len(objects))
        out += b''.join(objects) + struct.pack('>hhb', 0, 0, 0)
    return out


def digits(color):
    font = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
            '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111',
            '000010000010000', '001001010100100', '000000000000010', '000000111000000', '000101010101000',
            '000111000111000']  # 0-9 : / . - x =

    def pixel(x, y):
        g, col, row = x // 8, (x % 8 - 1) // 2, (y - 1) // 2
        if 0 <= col < 3 and 0 <= row < 5 and x % 8 >= 1 and y >= 1 and font[g][row * 3 + col] == '1':
            return color
        return 0
    return png(128, 12, pixel)


def main():
    write('/res/ks/blank.png', png(1, 1, lambda x, y: 0))
    for name, pack in [('sp', splash()), ('ui', ui()), ('effect', effect()), ('racer', racer())]:
        write('/res/ks/%s.bin' % name, pack.data())
    write('/res/sin.bin', b''.join(struct.pack('>i', round(math.sin(math.radians(d)) * 65536)) for d in range(360)))
    for i, (rx, rz) in enumerate([(3600, 3600), (4200, 3400), (3400, 4000), (4400, 3600)]):
        write('/res/track/track%d.bin' % i, track(rx, rz))
    write('/number_A.png', digits(0xFFFFFFFF))
    write('/number_B.png', digits(0xFFFF00FF))
    write('/xingneng.png', png(17, 14, lambda x, y: (0x40E040FF if y < 6 else 0xFFFFFFFF if x < 2 or x > 14 or y in (6, 13) else 0x202040FF)))
    for w, color in enumerate([0x2E6E2EFF, 0xA0783CFF, 0xF0F8FFFF, 0x3C3C5AFF]):
        write('/bg%d.png' % w, png(240, 40, lambda x, y: color if y > 40 - 12 - 8 * math.sin(x / 20.0 + w) - 8 else 0))
    silence = b'\x80' * 800  # 0.1 s of 8 kHz 8-bit mono
    silent_wav = (b'RIFF' + struct.pack('<I', 36 + len(silence)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
                  + b'data' + struct.pack('<I', len(silence)) + silence)
    for name in ['Mode1.dot', 'Mode2.dot', 'Mode3.dot', 'Cut Theme.dot', 'Out Theme.dot']:
        write('/' + name, silent_wav)


main()
