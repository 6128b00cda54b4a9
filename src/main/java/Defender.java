import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A table, a counter or a helper, by type: 0 a table (cells 8..13, keys 4..9), 1 the extra
 * station (cell 15, key 0), 2 the bar (cell 5, key 2), 3 the pass (cell 7, key 3), 4 the tray (cell
 * 6, key 3 twice), 5 a helper (cells 1..4), 6 the till (cell 0, key 1), 7 nothing (a seatless table
 * or a counter not bought). BattleScreen calls arrive() when the waiter reaches its cell and
 * update() every frame.
 * <p>
 * A group at a table is seated (phase 1), reads the menu and orders (2), waits for its meal (3),
 * eats (4), waits to pay (6) and pays (5). The order goes to the pass, the kitchen cooks it
 * (BattleScreen.cookTimers), a helper or the tray holds the meal until the waiter fetches it, and
 * after the group has paid its table is cleared and the dishes go back to the pass. The bill is
 * taken to the till.
 */
public final class Defender {

    public static int effectTimer;
    public static int effectLevel;
    /**
     * Seated group images by look.
     */
    private static final int[] seatedImages = {117, 115, 116, 118, 120, 119};
    public byte cell;
    public byte type;
    /**
     * 7 when it cannot be used, 0 otherwise.
     */
    public byte state;
    /**
     * Tables: 0 free, 1 reading the menu, 2 ready to order, 3 the meal waits at a helper or on the
     * tray, 4 waiting for the meal, 5 eating, 6 ready to pay, 7 to be cleared.
     */
    public byte status;
    /**
     * Tables: ms left of the group's reading, eating or grace time.
     */
    public int timer;
    public Soldier group;
    public int seatCount;
    /**
     * Helpers: the cell of the table whose meal it holds, -1 when idle.
     */
    public int target = -1;
    /**
     * Helpers and the extra station: ms since the meal came or since the last gift.
     */
    public int progress;
    private byte[] seatValues;
    private byte[] seatFlags;
    private byte phase;
    private int interval;
    private int offset;
    private boolean seating;
    /**
     * The tray: cells of the tables whose meals are on it.
     */
    private Deque meals;

    public Defender(byte cell, byte type) {
        this.cell = cell;
        this.type = type;
        if (type == 7) {
            state = 7;
        }
        if (type == 4) {
            meals = new Deque(null);
        }
    }

    /**
     * A table. A seat's value is the member it is meant for (0 any), and a flag of 1 marks it.
     */
    public Defender(byte cell, byte[] seatValues, byte[] seatFlags) {
        this.cell = cell;
        this.seatValues = seatValues;
        this.seatFlags = seatFlags;
        seatCount = seatValues.length;
    }

    /**
     * Refused when the table is taken or not cleared, or the group does not fit.
     */
    public boolean seat(Soldier newGroup) {
        int fit = BattleScreen.memberOffset((byte) seatCount, newGroup.size);
        if (state == 7 || group != null || status != 0 || fit == -1) {
            return false;
        }
        group = newGroup;
        offset = fit;
        seating = true;
        status = 1;
        phase = 1;
        BattleScreen.setPhase(group, phase);
        return true;
    }

    /**
     * Moves the group one seat round the table while it is being seated.
     */
    public void repeatServe() {
        if (seating) {
            offset = (offset + 1) % seatCount;
        }
    }

    /**
     * The group sits down: each member on a marked seat meant for it gains a patience point, the
     * group pays for being seated and starts reading the menu.
     */
    public void endServe() {
        if (!seating) {
            return;
        }
        seating = false;
        for (int i = 0; i < group.size; i++) {
            int seat = (offset + i) % seatCount;
            if (seatFlags[seat] == 1 && seatValues[seat] == group.members[i]) {
                group.changePatience(1);
            }
        }
        pay(" ");
        enter((byte) 2);
        tutorial(2, cell);
    }

    public boolean arrive() {
        switch (type) {
            case 0:
                return arriveAtTable();
            case 1:
                BattleScreen.busy = true;
                effectTimer = GameData.effectTable[BattleScreen.extraLevel * 3];
                progress = 0;
                return true;
            case 2:
                return BattleScreen.take((byte) 5, (byte) -1);
            case 3:
                // With a tray the hand-over is BattleScreen's own pass step; without one it is
                // done here, and so is releasing the pass's mark.
                if (BattleScreen.trayLevel == 0) {
                    boolean delivered = false;
                    for (int i = 0; i < 2; i++) {
                        byte item = BattleScreen.hands[i];
                        if (item != 0 && item != 1) {
                            if (item == 3) {
                                BattleScreen.startCooking(BattleScreen.handTargets[i]);
                            }
                            BattleScreen.dropHand(i);
                            delivered = true;
                            if (item == 4 && BattleScreen.messageTimer < 0) {
                                BattleScreen.tutorial((byte) 12, (byte) 0, (byte) 1);
                            }
                        }
                    }
                    if (delivered) {
                        BattleScreen.nextServeAnim();
                    }
                    if (--BattleScreen.markCounts[cell] <= 0) {
                        BattleScreen.markCounts[cell] = 0;
                        BattleScreen.markTimers[cell] = 0;
                    }
                }
                return true;
            case 4:
                if (meals.count == 0 || BattleScreen.trayTimer != 0) {
                    return true;
                }
                byte mealCell = (byte) ((Integer) meals.get(0)).intValue();
                if (!BattleScreen.take((byte) 2, mealCell)) {
                    return false;
                }
                meals.removeAt(0);
                BattleScreen.tables[BattleScreen.tableIndex(mealCell)].status = 4;
                BattleScreen.highlights[mealCell] = true;
                return true;
            case 5:
                if (target == -1) {
                    return true;
                }
                if (!BattleScreen.take((byte) 2, (byte) target)) {
                    return false;
                }
                Defender table = BattleScreen.tables[BattleScreen.tableIndex((byte) target)];
                table.status = 4;
                target = -1;
                table.tutorial(7, table.cell);
                return true;
            case 6: {
                boolean paid = false;
                for (int i = 0; i < 2; i++) {
                    if (BattleScreen.hands[i] == 1) {
                        BattleScreen.dropHand(i);
                        BattleScreen.served((byte) 5);
                        paid = true;
                    }
                }
                if (paid && BattleScreen.messageTimer < 0) {
                    int dirty = -1;
                    for (int i = BattleScreen.tableSlots - 1; i >= 0; i--) {
                        if (BattleScreen.tables[i].status == 7) {
                            dirty = BattleScreen.tables[i].cell;
                        }
                    }
                    BattleScreen.tutorial((byte) 11, (byte) dirty, (byte) 1);
                }
                return true;
            }
            default:
                return true;
        }
    }

    /**
     * Hands over a meal or a drink meant for this table, then takes the order, the bill or the
     * dishes. Refused when the waiter's hands are full.
     */
    private boolean arriveAtTable() {
        for (int i = 0; i < 2; i++) {
            if (group == null) {
                break;
            }
            if (BattleScreen.hands[i] == 2 && BattleScreen.handTargets[i] == cell && phase == 3) {
                BattleScreen.dropHand(i);
                BattleScreen.tableHelped[BattleScreen.tableIndex(cell)] = false;
                BattleScreen.highlights[cell] = false;
                BattleScreen.served((byte) 2);
                enter((byte) 4);
                tutorial(8, cell);
            } else if (BattleScreen.hands[i] == 5 && (phase == 2 || phase == 3)) {
                BattleScreen.dropHand(i);
                group.changePatience(2);
                BattleScreen.served((byte) 1);
            }
        }
        switch (status) {
            case 2:
                if (!BattleScreen.take((byte) 3, cell)) {
                    return false;
                }
                BattleScreen.highlights[cell] = true;
                BattleScreen.served((byte) 0);
                enter((byte) 3);
                tutorial(4, 7);
                return true;
            case 6: {
                if (!BattleScreen.take((byte) 1, cell)) {
                    return false;
                }
                BattleScreen.served((byte) 3);
                enter((byte) 5);
                pay(BattleScreen.popupTexts[cell][1]);
                if (BattleScreen.endless && group.patience == 10) {
                    BattleScreen.gainLife();
                }
                Soldier paid = group;
                group = null;
                phase = 0;
                status = 7;
                if (paid.hint != 0 && BattleScreen.messageTimer < 0) {
                    BattleScreen.tutorial((byte) 10, cell, paid.hint);
                }
                return true;
            }
            case 7:
                if (!BattleScreen.take((byte) 4, (byte) 7)) {
                    return false;
                }
                status = 0;
                BattleScreen.served((byte) 4);
                return true;
            default:
                return true;
        }
    }

    public void update(int delta) {
        int mealCell;
        switch (type) {
            case 0:
                updateTable(delta);
                return;
            case 1:
                // The station works only while the waiter stays at it.
                if (!BattleScreen.busy) {
                    effectTimer = 0;
                    return;
                }
                if (effectLevel > 0 && (progress += delta) >= GameData.effectTable[BattleScreen.extraLevel * 3 + 2]) {
                    progress = 0;
                    BattleScreen.changePatience(effectLevel);
                }
                return;
            case 4:
                if (meals.count < GameData.trayValues[BattleScreen.trayLevel * 2] && (mealCell = nextMeal()) != -1) {
                    meals.add(new Integer(mealCell));
                    BattleScreen.trayTimer = GameData.trayValues[BattleScreen.trayLevel * 2 + 1];
                }
                return;
            case 5:
                if (target == -1) {
                    if ((target = nextMeal()) != -1) {
                        progress = 0;
                        Defender table = BattleScreen.tables[BattleScreen.tableIndex((byte) target)];
                        table.tutorial(6, target);
                    }
                } else {
                    progress += delta;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Takes the next meal the kitchen has finished whose table still waits for it, and marks the
     * table. Returns its cell, or -1 when there is none.
     */
    private int nextMeal() {
        while (BattleScreen.readyMeals.count > 0) {
            int mealCell = ((Integer) BattleScreen.readyMeals.get(0)).intValue();
            BattleScreen.readyMeals.removeAt(0);
            Defender table = BattleScreen.tables[BattleScreen.tableIndex((byte) mealCell)];
            if (table.group != null && table.status == 4) {
                table.status = 3;
                return mealCell;
            }
        }
        return -1;
    }

    private void updateTable(int delta) {
        if (group == null || seating) {
            return;
        }
        if (timer > 0) {
            timer -= delta;
            if (timer < 0) {
                timer = 0;
            }
        }
        if (phase == 2) {
            byte was = status;
            status = (byte) (timer > 0 ? 1 : 2);
            if (was == 1 && status == 2) {
                tutorial(3, cell);
            }
        } else if (phase == 4 && timer == 0) {
            enter((byte) 6);
            tutorial(9, cell);
        }
        // Patience runs out while the group waits for the waiter, at the queue's rate.
        if (timer == 0 && interval != 0 && (phase == 2 || phase == 3 || phase == 6) && !BattleScreen.patienceFrozen) {
            int decay = delta * GameData.patienceRates[BattleScreen.patienceLevel] / 100;
            group.timer -= decay == 0 ? 1 : decay;
            if (group.timer <= 0) {
                group.timer = interval;
                group.losePatience(1);
                if (group.patience <= 0) {
                    leave();
                }
            }
        }
    }

    /**
     * Starts a phase: the table timer takes the phase's start time (eating takes groupTypes column
     * 15) and the group's timer its patience interval.
     */
    private void enter(byte newPhase) {
        phase = newPhase;
        BattleScreen.setPhase(group, phase);
        timer = phase == 4 ? BattleScreen.groupTypes[group.kind][15] : group.phaseStart;
        interval = group.timer;
        switch (phase) {
            case 2:
                status = 1;
                break;
            case 3:
                status = 4;
                break;
            case 4:
                status = 5;
                break;
            case 6:
                status = 6;
                break;
            default:
                break;
        }
    }

    /**
     * What the group pays in phases 1 and 5: its groupScore share by patience, with the decor
     * bonus. The popup keeps detail as its second line.
     */
    private void pay(String detail) {
        int amount = BattleScreen.groupScore(phase, group.kind) * group.patience / 100
                * (100 + GameData.decorBonuses[BattleScreen.decorLevel]) / 100;
        if (amount > 0) {
            BattleScreen.addScore(amount);
            BattleScreen.popup(cell, "+" + amount, detail, (byte) 0);
        }
    }

    /**
     * The group ran out of patience at the table: it leaves with the penalty (and a life in
     * endless), and its order or meal is dropped wherever it is.
     */
    private void leave() {
        int penalty = BattleScreen.groupTypes[group.kind][5] == -1 ? BattleScreen.penalties[(GameCanvas.currentLevel - 1) / 10]
                : BattleScreen.groupTypes[group.kind][5];
        BattleScreen.addScore(-penalty);
        BattleScreen.popup(cell, Integer.toString(-penalty), "", (byte) 1);
        BattleScreen.breakCombo();
        if (BattleScreen.endless) {
            BattleScreen.loseLife();
        }
        for (int i = 0; i < 2; i++) {
            if (BattleScreen.handTargets[i] == cell && (BattleScreen.hands[i] == 2 || BattleScreen.hands[i] == 3)) {
                BattleScreen.dropHand(i);
            }
        }
        int index = BattleScreen.tableIndex(cell);
        BattleScreen.cookTimers[index] = 0;
        removeCell(BattleScreen.readyMeals);
        removeCell(BattleScreen.counters[1].meals);
        for (int i = 0; i < BattleScreen.helperCount; i++) {
            if (BattleScreen.helpers[i].target == cell) {
                BattleScreen.helpers[i].target = -1;
            }
        }
        BattleScreen.tableHelped[index] = false;
        BattleScreen.highlights[cell] = false;
        status = (byte) (phase == 6 ? 7 : 0);
        phase = 0;
        group = null;
    }

    private void removeCell(Deque cells) {
        for (int i = cells == null ? -1 : cells.count - 1; i >= 0; i--) {
            if (((Integer) cells.get(i)).intValue() == cell) {
                cells.removeAt(i);
            }
        }
    }

    /**
     * A tutorial event for this table's group, made only for the tutorial's groups and only while
     * a message is held, so that a timed message still runs out.
     */
    private void tutorial(int step, int arrowCell) {
        if (group != null && group.hint != 0 && BattleScreen.messageTimer < 0) {
            BattleScreen.tutorial((byte) step, (byte) arrowCell, group.hint);
        }
    }

    public void draw(Graphics graphics) {
        if (state == 7) {
            return;
        }
        int x = BattleScreen.cells[cell][0];
        int y = BattleScreen.cells[cell][1];
        Image image;
        switch (type) {
            case 0:
                drawTable(graphics, x, y);
                return;
            case 1:
                image = BattleScreen.image(BattleScreen.busy && effectLevel > 0 ? 114 : 113);
                break;
            case 2:
                image = BattleScreen.image(7);
                graphics.drawImage(BattleScreen.image(BattleScreen.drinkImage), x, y - image.getHeight() - 4, 33);
                break;
            case 3:
                x += BattleScreen.scale(13, false) >> 2;
                image = BattleScreen.image(26);
                if (BattleScreen.serveAnimTimer > 0) {
                    BattleScreen.drawFrame(BattleScreen.image(96), x, y - image.getHeight() - 4, BattleScreen.serveAnim - 1, 2, 33, true, graphics);
                }
                break;
            case 4:
                x -= BattleScreen.scale(13, false) >> 2;
                image = BattleScreen.image(27);
                for (int i = 0; i < meals.count; i++) {
                    graphics.drawImage(BattleScreen.image(BattleScreen.dishImage), x, y - image.getHeight() - 4 - i * 4, 33);
                }
                break;
            case 5:
                image = BattleScreen.image(94);
                if (target != -1) {
                    // The meal bobs while the helper holds it out.
                    graphics.drawImage(BattleScreen.image(BattleScreen.dishImage), x, y - image.getHeight() - 4 - (progress / 250 & 1), 33);
                    BattleScreen.drawNumber(Integer.toString(target - 4), x + 4, y - image.getHeight() - 4, graphics);
                }
                break;
            default:
                image = BattleScreen.image(6);
                break;
        }
        graphics.drawImage(image, x, y - 4, 33);
        if (cell < BattleScreen.highlights.length && BattleScreen.highlights[cell]) {
            graphics.setColor(16774894);
            graphics.drawRect(x - (image.getWidth() >> 1) - 1, y - 5 - image.getHeight(), image.getWidth() + 1, image.getHeight() + 1);
        }
    }

    /**
     * The table with its chairs (seats 0, 2, 4 left and 1, 3, 5 right), the seated group, what it
     * waits for, and its patience.
     */
    private void drawTable(Graphics graphics, int x, int y) {
        Image table = BattleScreen.image(BattleScreen.tableImage);
        int top = y - (table.getHeight() >> 1);
        graphics.drawImage(BattleScreen.image(BattleScreen.tableShadowImage), x + 2, y + 2, 3);
        for (int seat = 0; seat < seatCount; seat++) {
            int seatX = x + ((seat & 1) == 0 ? -1 : 1) * ((table.getWidth() + BattleScreen.chairWidth) >> 1);
            int seatY = top + (seat >> 1) * BattleScreen.chairHeight + (BattleScreen.chairHeight >> 1);
            graphics.drawImage(BattleScreen.imageVariant(BattleScreen.chairImages[seatFlags[seat] == 1 ? 1 : 0],
                    BattleScreen.chairVariants[seatValues[seat] < 0 ? 0 : seatValues[seat] % 6]), seatX, seatY, 3);
            // The member sitting here: members take the seats from offset on.
            int i = (seat - offset + seatCount) % seatCount;
            if (group != null && i < group.size) {
                int member = group.members[i];
                graphics.drawImage(BattleScreen.imageVariant(seatedImages[group.look], member > 1 ? group.variants[member] : 0), seatX, seatY, 33);
            }
        }
        graphics.drawImage(table, x, y, 3);
        int icon = -1;
        int panel = BattleScreen.panelImages[1];
        switch (status) {
            case 2:
                icon = BattleScreen.orderImage;
                panel = BattleScreen.panelImages[2];
                break;
            case 3:
            case 4:
                icon = BattleScreen.dishImage;
                break;
            case 5:
                graphics.drawImage(BattleScreen.image(BattleScreen.dishImage), x, y, 3);
                break;
            case 6:
                icon = 43;
                panel = BattleScreen.panelImages[0];
                break;
            case 7:
                graphics.drawImage(BattleScreen.image(44), x, y, 3);
                break;
            default:
                break;
        }
        if (icon != -1) {
            graphics.drawImage(BattleScreen.image(panel), x, top, 33);
            graphics.drawImage(BattleScreen.image(icon), x, top - 2, 33);
        }
        if (group != null) {
            Image bar = BattleScreen.image(64);
            int barY = y + (table.getHeight() >> 1) + 3;
            graphics.drawImage(BattleScreen.image(63), x, barY, 3);
            int fill = group.patience * bar.getWidth() / 10;
            int barLeft = x - (bar.getWidth() >> 1);
            graphics.setClip(barLeft + bar.getWidth() - fill, 0, fill, GameCanvas.screenHeight);
            graphics.drawImage(bar, barLeft, barY, 6);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        if (BattleScreen.highlights[cell]) {
            graphics.setColor(16774894);
            graphics.drawRect(x - (table.getWidth() >> 1) - 2, top - 2, table.getWidth() + 3, table.getHeight() + 3);
        }
    }
}
