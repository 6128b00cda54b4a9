#!/usr/bin/env python3
"""Writes the 40 level files, src/main/resources/archive/5/N.bin, in the record format that
BattleScreen.loadLevel reads (big-endian, as DataInputStream):
  int trayLevel, extraLevel, speedLevel, mealLevel, patienceLevel, decorLevel, counterLevel, altLayout
  int targetScore, expertScore
  6 x (int seats, 6 x int seat value; -1 for no seat)
  int groupCount, then per group: short delay (ms after the previous group), byte kind, byte look,
  byte member count, 6 x byte member (-1 for none)
Run it from anywhere: python3 src/main/levels/generate.py"""
import os
import random
import struct

# groupTypes columns 1 and 2 (what a group pays when seated and when paying), by kind
PAYS = {0: (14000, 14000), 1: (14000, 14000), 2: (1000, 1000), 4: (17000, 18000), 5: (14000, 14000),
        6: (1000, 1000), 7: (9000, 10000), 8: (1000, 1000), 9: (21000, 21000)}
KINDS = [[0, 1, 2], [0, 1, 2, 4, 5], [1, 4, 5, 6, 7], [4, 5, 6, 7, 8, 9]]
TABLES = [[2, 2, 3, 3, 3, 4, 4, 4, 5, 5], [3, 4, 4, 4, 5, 5, 5, 6, 6, 6],
          [4, 4, 5, 5, 5, 6, 6, 6, 6, 6], [5, 5, 6, 6, 6, 6, 6, 6, 6, 6]]
OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources', 'archive', '5')


def level(n, rnd):
    w, k = (n - 1) // 10, (n - 1) % 10
    tray = 0 if w == 0 else min(3, w + (k >= 5))
    extra = 0 if n < 8 else min(4, 1 + w + (k >= 5))
    speed, meal, patience = min(3, w), min(3, w + (k >= 7)), min(2, w)
    decor = min(3, w)
    bar = 1 if n >= 4 else 0
    wide = 1 if w > 0 and k in (3, 6) else 0
    count = TABLES[w][k]
    # the wide layout leaves the right-hand column (tables 2 and 5) off the screen
    order = [0, 1, 3, 4, 2, 5] if wide else [0, 1, 2, 3, 4, 5]
    if wide:
        count = min(count, 4)
    seats = [0] * 6
    for i in range(count):
        seats[order[i]] = [2, 4, 2, 6, 4, 4][i] if n > 1 else 2
    tables = []
    for s in seats:
        values = [-1] * 6
        for j in range(s):
            values[j] = rnd.randint(1, 5) if n >= 6 and rnd.random() < 0.3 else 0
        tables.append((s, values))
    biggest = max(seats)
    groups = []
    if n == 1:
        groups.append((1500, 3, 1, [1]))
    else:
        gap = max(5000, 15000 - n * 250)
        for g in range(4 + n // 2):
            size = rnd.randint(1, min(biggest, 2 + w))
            kind = rnd.choice(KINDS[w])
            groups.append((2000 if g == 0 else rnd.randint(gap * 3 // 4, gap), kind, rnd.randint(1, 5),
                           [rnd.randint(1, 5) for _ in range(size)]))
    if n == 1:
        target, expert = 2500, 3800
    else:
        full = sum((PAYS[g[1]][0] * 9 + PAYS[g[1]][1] * 7) // 100 for g in groups)
        target = full * 65 // 10000 * 100
        expert = full * 115 // 10000 * 100
    data = struct.pack('>10i', tray, extra, speed, meal, patience, decor, bar, wide, target, expert)
    for s, values in tables:
        data += struct.pack('>7i', s, *values)
    data += struct.pack('>i', len(groups))
    for delay, kind, look, members in groups:
        data += struct.pack('>hbbb', delay, kind, look, len(members))
        data += struct.pack('>6b', *(members + [-1] * (6 - len(members))))
    return data


def main():
    rnd = random.Random(2026)
    os.makedirs(OUT, exist_ok=True)
    for n in range(1, 41):
        with open(os.path.join(OUT, '%d.bin' % n), 'wb') as f:
            f.write(level(n, rnd))


if __name__ == '__main__':
    main()
