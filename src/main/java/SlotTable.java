/**
 * SlotTable stores objects in a fixed number of slots kept as a linked list.
 *    objects can be looked up and removed via their unique id and free slots
 *    are allocated automatically
 */
public final class SlotTable {
  // allocated space in slot table
  private Object[] slots;
  /**
   * Holds 100 slots. add fills the lowest unallocated slot, and firstSlot/nextSlot chain the
   * filled slots in insertion order. Stored objects must be DrawObj.
   */
  public SlotTable() {
    slots = new Object[100];
    init();
  }

  // slot table linked list data
  private int[] prevSlot;
  int[] nextSlot;

  //
  // slot table state data
  private int freeSlot;
  int firstSlot;
  private int lastSlot;
  int size;
  private int[] slotState; // 1 is allocated -1 is unalloc-ed

  //
  // slot table management

  // slot indexes grouped by the type of the stored object (type 0 and type 1)
  private static int typeACount = 0, typeBCount = 0;
  /**
   * These are static, so every SlotTable shares them and any new table resets them. Slot numbers
   * below 100 fit in a byte.
   */
  private static byte[] typeAIndices = new byte[100];
  private static byte[] typeBIndices = new byte[100];
  static int[] sortedIndices;

  private void init() {
    size = 0;

    prevSlot = new int[100];
    nextSlot = new int[100];
    slotState = new int[100];

    for (int i = 0; i < 100; i++) {
      nextSlot[i] = -1;
      prevSlot[i] = -1;

      freeSlot = 0;

      firstSlot = -1;
      lastSlot = -1;

      slotState[i] = -1;

      typeAIndices[i] = -1;
      typeBIndices[i] = -1;
    }
    typeACount = typeBCount = 0;
  }

  /**
   * builds the draw sortedIndices list from the visible objects of type 1:
   *                      those of subtype 0 come first, then all others
   */
  public static void buildIndexList() {
    // Reads Game.objects, not this table, and stores object ids rather than slot numbers. Entries
    // past the visible count stay 0. Each group is collected in a buffer as large as the table.
    sortedIndices = new int[100];
    int idx = 0, bIdx = 0;
    int[] abuff = new int[100], bbuff = new int[100];

    DrawObj d = null;
    for (int i = Game.objects.firstSlot; i != -1; i = Game.objects.nextSlot[i]) {
      if ((d = (DrawObj)Game.objects.get(i)).type == 1 && !d.hidden) {
        // subtype
        if (d.subtype == 0) {
          abuff[idx] = d.id;
          idx++;
        } else {
          bbuff[bIdx] = d.id;
          bIdx++;
        }
      }
    }
    System.arraycopy(abuff, 0, sortedIndices, 0, idx);
    System.arraycopy(bbuff, 0, sortedIndices, idx, bIdx);
  }

  // returns the draw properties object found in the slot indicated by s
  // returns null if slot is empty
  public final Object get(int s) {
    if (slots[s] != null) return slots[s];
    return null;
  }

  // returns the object with the given id
  // returns null if there is none
  public final Object findById(int itemId) {
    DrawObj o = null;
    for (int i = firstSlot; i != -1; i = nextSlot[i]) if ((o = (DrawObj)slots[i]).id == itemId) return o;
    return null;
  }

  /*
      adds a Object to the first free slot of the slot table

      each Object must have a unique id so it can be found and removed again
  */
  public final void add(Object o) {
    if (freeSlot == -1) {
      return;
    }

    slots[freeSlot] = o ;

    // index-ize it
    if (((DrawObj)o).type == 0) {
      typeAIndices[typeACount] = (byte)freeSlot;
      typeACount++;

    } else if (((DrawObj)o).type == 1) {
      typeBIndices[typeBCount] = (byte)freeSlot;
      typeBCount++;
    }

    // manage counts / sizes / allocation
    size++;
    if (firstSlot == -1) firstSlot = freeSlot;
    if (lastSlot != -1) nextSlot[lastSlot] = freeSlot;

    // push it onto the linked list
    prevSlot[freeSlot] = lastSlot;
    nextSlot[freeSlot] = -1;

    lastSlot = freeSlot;

    slotState[freeSlot] = 1;
    freeSlot = -1;

    // find a new free slot
    for (int i = 0; i < 100; i++) {
      if (slotState[i] == -1) {
        freeSlot = i;
        return;
      }
    }
  }

  // drops all stored objects
  public final void clear() {
    // The object array is replaced and the slot chain, slotState and size start again.
    slots = null;
    slots = new Object[100];
    init();
  }

  /**
   * The freed slot becomes freeSlot only when the table was full; otherwise the scan at the end
   * of the next add can pick it.
   */
  public final void removeById(int id) {
    DrawObj o = null;

    for (int i = firstSlot; i != -1; i = nextSlot[i]) {
      if ( ( (o = (DrawObj)slots[i]).id) == id) {

        if (prevSlot[i] != -1) nextSlot[prevSlot[i]] = nextSlot[i];  else firstSlot = nextSlot[i];
        if (i == lastSlot) lastSlot = prevSlot[i];

        if (nextSlot[i] == -1) lastSlot = prevSlot[i]; else prevSlot[nextSlot[i]] = prevSlot[i];
        if (i == firstSlot) firstSlot = nextSlot[i];

        slotState[i] = -1;
        size--;
        if (freeSlot == -1) freeSlot = i;

        // compact the type index
        if (o.type == 0) {
          // Removes the slot's entry by shifting later entries left.
          for (int ii = 0; ii < typeAIndices.length; ii++) if (typeAIndices[ii] == i) {
            // compact
            for (int iii = ii; iii < typeACount - 1; iii++) {
              typeAIndices[iii] = typeAIndices[iii + 1];
            }
            typeAIndices[typeACount - 1] = -1;
            typeACount--;
          }

        } else if (o.type == 1) {
          for (int ii = 0; ii < typeBIndices.length; ii++) {
            if (typeBIndices[ii] == i) {
              for (int iii = ii; iii < typeBCount - 1; iii++) {
                typeBIndices[iii] = typeBIndices[iii + 1];
              }
              typeBIndices[typeBCount - 1] = -1;
              typeBCount--;
            }
          }
        }
        break;
      }
    }
  }
}
