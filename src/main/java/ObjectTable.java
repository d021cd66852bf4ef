/**
 * Keeps up to 100 units in fixed slots, threading the used slots into a doubly linked list in
 * insertion order through nextIndex and prevIndex, with -1 ending the list. slotState marks each
 * slot free (-1) or used (1), and freeSlot holds the slot the next add will fill. add and remove
 * also keep two static per-camp slot lists, which every instance shares and which each
 * construction or clear resets. add, find and remove cast stored objects to Unit, and
 * collectSelected reads GameBoard.unitList.
 */
public final class ObjectTable {
    public Object[] slots = new Object[100];
    public int[] nextIndex;
    public int[] prevIndex;
    public int[] slotState;
    public int freeSlot;
    public int head;
    public int tail;
    public int size;
    public static int playerCount = 0;
    public static int enemyCount = 0;
    /**
     * Slot indices 0 to 99 fit in the byte lists; entries past the count hold -1.
     */
    public static byte[] playerSlots = new byte[100];
    public static byte[] enemySlots = new byte[100];
    /**
     * Rebuilt by collectSelected; entries after the collected ids stay 0.
     */
    public static int[] selectedIds;
    
    public ObjectTable() {
        reset();
    }
    
    private void reset() {
        size = 0;
        prevIndex = new int[100];
        nextIndex = new int[100];
        slotState = new int[100];
        
        for (int i = 0; i < 100; i++) {
            nextIndex[i] = -1;
            prevIndex[i] = -1;
            freeSlot = 0;
            head = -1;
            tail = -1;
            slotState[i] = -1;
            playerSlots[i] = -1;
            enemySlots[i] = -1;
        }
        
        playerCount = 0;
        enemyCount = 0;
    }
    
    public static void collectSelected() {
        // With unfinished camp 1 units of unitType 0 having ids 5 and 9 and one other of id 7, the
        // result starts 5, 9, 7 followed by zeros.
        selectedIds = new int[100];
        // Each kind's buffer holds as many units as the table. Foot units are listed first, then
        // the others.
        int[] selected = new int[100];
        int selIndex = 0;
        int selVehIndex = 0;
        int[] vehSelected = new int[100];
        
        for (int i = GameBoard.unitList.head; i != -1; i = GameBoard.unitList.nextIndex[i]) {
            Unit unit;
            if ((unit = (Unit) GameBoard.unitList.get(i)).camp == 1 && !unit.finished) {
                if (unit.unitType == 0) {
                    selected[selIndex] = unit.id;
                    selIndex++;
                } else {
                    vehSelected[selVehIndex] = unit.id;
                    selVehIndex++;
                }
            }
        }
        
        System.arraycopy(selected, 0, selectedIds, 0, selIndex);
        System.arraycopy(vehSelected, 0, selectedIds, selIndex, selVehIndex);
    }
    
    public final Object get(int slot) {
        // A removed unit's object stays in its slot until the slot is reused, so get does not tell
        // free slots from used ones; slotState does.
        if (slots[slot] != null) {
            return slots[slot];
        } else {
            return null;
        }
    }
    
    public final Object find(int id) {
        // Linear walk in insertion order; returns the first unit with the id, or null.
        for (int i = head; i != -1; i = nextIndex[i]) {
            Unit unit;
            if ((unit = (Unit) slots[i]).id == id) {
                return unit;
            }
        }
        return null;
    }
    
    /**
     * When the table is full, freeSlot becomes -1 and adds are refused until a remove frees a
     * slot. Only camp 0 and camp 1 are recorded in the per-camp slot lists.
     */
    public final void add(Object obj) {
        if (freeSlot != -1) {
            slots[freeSlot] = obj;
            if (((Unit) obj).camp == 0) {
                playerSlots[playerCount] = (byte) freeSlot;
                playerCount++;
            } else if (((Unit) obj).camp == 1) {
                enemySlots[enemyCount] = (byte) freeSlot;
                enemyCount++;
            }
            size++;
            // The first unit added to an empty list becomes the head; later ones are linked after
            // the tail.
            if (head == -1) {
                head = freeSlot;
            }
            if (tail != -1) {
                nextIndex[tail] = freeSlot;
            }
            prevIndex[freeSlot] = tail;
            nextIndex[freeSlot] = -1;
            tail = freeSlot;
            slotState[freeSlot] = 1;
            freeSlot = -1;
            
            // Rescans from slot 0 for the lowest free slot. With slots 0 to 2 used and freeSlot 3,
            // removing slot 1 keeps freeSlot at 3; the next add fills 3 and the rescan then picks
            // 1.
            for (int i = 0; i < 100; i++) {
                if (slotState[i] == -1) {
                    freeSlot = i;
                    return;
                }
            }
        }
    }
    
    /**
     * Replaces the object array and resets the links, the counts and the static slot lists.
     */
    public final void clear() {
        slots = null;
        slots = new Object[100];
        reset();
    }
    
    /**
     * Unlinks the first unit whose id matches; nothing happens if none matches. The tail and
     * head updates repeated further down are harmless here.
     */
    public final void remove(int id) {
        for (int i = head; i != -1; i = nextIndex[i]) {
            Unit unit;
            if ((unit = (Unit) slots[i]).id == id) {
                // Splices the unit out by linking its neighbours to each other, moving head or
                // tail when it sat at an end.
                if (prevIndex[i] != -1) {
                    nextIndex[prevIndex[i]] = nextIndex[i];
                } else {
                    head = nextIndex[i];
                }
                if (i == tail) {
                    tail = prevIndex[i];
                }
                if (nextIndex[i] == -1) {
                    tail = prevIndex[i];
                } else {
                    prevIndex[nextIndex[i]] = prevIndex[i];
                }
                if (i == head) {
                    head = nextIndex[i];
                }
                slotState[i] = -1;
                size--;
                // A freed slot becomes freeSlot only when the table was full; otherwise the rescan
                // in add finds it later.
                if (freeSlot == -1) {
                    freeSlot = i;
                }
                
                if (unit.camp == 0) {
                    // Finds the freed slot index in its camp's list.
                    for (int j = 0; j < playerSlots.length; j++) {
                        if (playerSlots[j] == i) {
                            // Shifts the later entries left to close the gap and clears the
                            // last one.
                            for (int k = j; k < playerCount - 1; k++) {
                                playerSlots[k] = playerSlots[k + 1];
                            }
                            playerSlots[playerCount - 1] = -1;
                            playerCount--;
                        }
                    }
                } else if (unit.camp == 1) {
                    for (int j = 0; j < enemySlots.length; j++) {
                        if (enemySlots[j] == i) {
                            for (int k = j; k < enemyCount - 1; k++) {
                                enemySlots[k] = enemySlots[k + 1];
                            }
                            enemySlots[enemyCount - 1] = -1;
                            enemyCount--;
                        }
                    }
                }
                return;
            }
        }
    }
}
