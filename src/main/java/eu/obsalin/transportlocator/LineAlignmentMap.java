package eu.obsalin.transportlocator;

import java.util.HashMap;

/**
 * A table containing the horizontal draw shift of the icons for each line type to compensate for the shape of the
 * foreground symbol
 */
final class LineAlignmentMap extends HashMap
{
  /**
   * Constructs a horizontal shift table.
   */
  LineAlignmentMap()
  {
    // Keys match the vertical shift table, so NOR, WAT and the mixed-case codes also return null
    // here.
    put("BAK", Integer.valueOf(0));
    put("CEN", Integer.valueOf(0));
    put("CIR", Integer.valueOf(0));
    put("DIS", Integer.valueOf(5));
    put("DLR", Integer.valueOf(0));
    put("HAM", Integer.valueOf(5));
    put("JUB", Integer.valueOf(0));
    put("MET", Integer.valueOf(-5));
    put("NTN", Integer.valueOf(-2));
    put("OVE", Integer.valueOf(0));
    put("PIC", Integer.valueOf(-5));
    put("VIC", Integer.valueOf(3));
    put("WAC", Integer.valueOf(0));
  }
}
