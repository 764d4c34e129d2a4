package eu.obsalin.transportlocator;

import java.util.HashMap;

/**
 * A table containing the vertical draw shift of the icons for each line type to compensate for the shape of the
 * foreground symbol
 */
final class LineShiftMap extends HashMap
{
  /**
   * Constructs a vertical shift table.
   */
  LineShiftMap()
  {
    // Only CIR is shifted. NOR, WAT and the mixed-case codes have no entry, so get returns null
    // for them.
    put("BAK", Integer.valueOf(0));
    put("CEN", Integer.valueOf(0));
    put("CIR", Integer.valueOf(-5));
    put("DIS", Integer.valueOf(0));
    put("DLR", Integer.valueOf(0));
    put("HAM", Integer.valueOf(0));
    put("JUB", Integer.valueOf(0));
    put("MET", Integer.valueOf(0));
    put("NTN", Integer.valueOf(0));
    put("OVE", Integer.valueOf(0));
    put("PIC", Integer.valueOf(0));
    put("VIC", Integer.valueOf(0));
    put("WAC", Integer.valueOf(0));
  }
}
