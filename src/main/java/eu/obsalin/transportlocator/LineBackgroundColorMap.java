/*
 * Maps each line code to the resource id of its light color, kept as a boxed Integer in a raw map.
 * Lookups match case exactly, so only the spellings listed here resolve, and any other key returns
 * null.
 */
package eu.obsalin.transportlocator;

import java.util.HashMap;

/**
 * A table containing all the light colors used for line rendering in various contexts.
 */
final class LineBackgroundColorMap extends HashMap
{
  /**
   * Constructs a background color table.
   */
  LineBackgroundColorMap()
  {
    put("BAK", R.color.bak_bg);
    put("CEN", R.color.cen_bg);
    put("CIR", R.color.cir_bg);
    put("DIS", R.color.dis_bg);
    put("DLR", R.color.dlr_bg);
    put("HAM", R.color.ham_bg);
    put("JUB", R.color.jub_bg);
    put("MET", R.color.met_bg);
    put("NOR", R.color.nor_bg);
    // NTN shares the NOR color instead of having its own.
    put("NTN", R.color.nor_bg);
    put("OVE", R.color.ove_bg);
    put("PIC", R.color.pic_bg);
    put("VIC", R.color.vic_bg);
    put("WAT", R.color.wat_bg);
    put("WAC", R.color.wat_bg);

    // Capitalized keys repeat the upper-case set so either spelling finds the same color; H's and
    // Wac are extra aliases.
    put("Bak", R.color.bak_bg);
    put("Cen", R.color.cen_bg);
    put("Cir", R.color.cir_bg);
    put("Dis", R.color.dis_bg);
    put("Dlr", R.color.dlr_bg);
    put("Ham", R.color.ham_bg);
    put("H's", R.color.ham_bg);
    put("Jub", R.color.jub_bg);
    put("Met", R.color.met_bg);
    put("Nor", R.color.nor_bg);
    put("Ove", R.color.ove_bg);
    put("Pic", R.color.pic_bg);
    put("Vic", R.color.vic_bg);
    put("Wat", R.color.wat_bg);
    put("Wac", R.color.wat_bg);
  }
}
