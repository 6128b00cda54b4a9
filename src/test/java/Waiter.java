/**
 * A player for the tests: plays a round through the keys, one errand at a time, until it ends.
 */
public final class Waiter {

    private static int tableKey(int cell) {
        // Cell 8 maps to '4' and cell 9 to '5', since '4' + 9 - 8 = '5'.
        return '4' + cell - 8;
    }

    /**
     * The next key to press, or 0 when there is nothing to do.
     */
    static int next() {
        byte[] hands = BattleScreen.hands;
        // Priority runs as follows: a hand holding 2 goes to its target table, and a hand holding
        // 1 is answered with '1'. Then come the hand rules, then helper targets, then trays, then
        // tables by status.
        boolean free = hands[0] == 0 || hands[1] == 0;
        for (int i = 0; i < 2; i++) {
            if (hands[i] == 2) {
                return tableKey(BattleScreen.handTargets[i]);
            }
        }
        if (hands[0] == 1 || hands[1] == 1) {
            return '1';
        }
        // This applies when both hands are in use, or when one is in use and work() finds nothing
        // to visit; '1' is chosen if either hand holds 5, '3' otherwise.
        if (!free || (hands[0] | hands[1]) != 0 && !work()) {
            return hands[0] == 5 || hands[1] == 5 ? '1' : '3';
        }
        for (int i = 0; i < BattleScreen.helperCount; i++) {
            if (BattleScreen.helpers[i].target != -1) {
                return tableKey(BattleScreen.helpers[i].target);
            }
        }
        for (int i = 0; i < BattleScreen.tableSlots; i++) {
            // A status-3 table counts only while trayTimer is 0 and no helper is heading to its
            // cell.
            if (BattleScreen.tables[i].status == 3 && BattleScreen.trayTimer == 0 && onTray(BattleScreen.tables[i].cell)) {
                // A meal on the tray: 3 twice.
                Game.press('3');
                return '3';
            }
        }
        // Statuses are tried in this order, so a status-6 table anywhere wins over the first
        // status-2 table.
        for (int status : new int[]{6, 2, 7}) {
            for (int i = 0; i < BattleScreen.tableSlots; i++) {
                if (BattleScreen.tables[i].status == status) {
                    return tableKey(BattleScreen.tables[i].cell);
                }
            }
        }
        // A return of 0 tells play() to pause instead of pressing a key.
        return 0;
    }

    private static boolean onTray(int cell) {
        for (int i = 0; i < BattleScreen.helperCount; i++) {
            if (BattleScreen.helpers[i].target == cell) {
                return false;
            }
        }
        return true;
    }

    private static boolean work() {
        // next() uses this to decide whether a partly busy pair of hands should still go out.
        for (int i = 0; i < BattleScreen.tableSlots; i++) {
            int status = BattleScreen.tables[i].status;
            if (status == 2 || status == 6 || status == 7) {
                return true;
            }
        }
        for (int i = 0; i < BattleScreen.helperCount; i++) {
            if (BattleScreen.helpers[i].target != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Seats the first queued group that fits a free table.
     */
    static void seat() {
        // Only the first maxQueue groups are tried. A table must be in state 0, empty, with status
        // 0, and seat at least the group's size.
        for (int g = 0; g < BattleScreen.queue.count && g < BattleScreen.maxQueue; g++) {
            Soldier group = (Soldier) BattleScreen.queue.get(g);
            for (int i = 0; i < BattleScreen.tableSlots; i++) {
                Defender table = BattleScreen.tables[i];
                if (table.state == 0 && table.group == null && table.status == 0 && table.seatCount >= group.size) {
                    // Action 5 raises cursorGroup and 2 lowers it, one step per press, until the
                    // group is selected; FIRE then picks it and the table's key seats it.
                    while (BattleScreen.cursorGroup != g) {
                        Game.pressAction(BattleScreen.cursorGroup < g ? 5 : 2);
                    }
                    Game.pressAction(8);
                    Game.press(tableKey(table.cell));
                    // At most one group is seated per call, followed by a 1.1 s wait.
                    Game.pause(1100);
                    return;
                }
            }
        }
    }

    /**
     * Plays until the round ends (state 15) and returns the score.
     */
    static int play() {
        // Gives up after ten minutes (600000 ms) and returns whatever score stands then.
        long end = System.currentTimeMillis() + 600000;
        while (GameCanvas.screenState == 2 && System.currentTimeMillis() < end) {
            // In endless mode play returns at the first stage up instead of waiting for the round
            // to leave state 2.
            if (BattleScreen.endless && BattleScreen.stageUps > 0) {
                return BattleScreen.score;
            }
            // Each turn seats a group if one fits, then either presses next()'s key or waits 200
            // ms.
            seat();
            int key = next();
            if (key != 0) {
                Game.act(key);
            } else {
                Game.pause(200);
            }
        }
        return BattleScreen.score;
    }
}
