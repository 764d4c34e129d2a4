/*
 * Maps each line code to the resource id of its dark color, kept as a boxed Integer in a raw map.
 * Lookups match case exactly, so only the spellings listed here resolve, and any other key returns
 * null.
 */
package eu.obsalin.transportlocator;

import java.util.HashMap;

/**
 * A table containing all the dark colors used for line rendering in various contexts.
 */
final class LineForegroundColorMap extends HashMap
{
  /**
   * Constructs a foreground color table.
   */
  LineForegroundColorMap()
  {
    put("BAK", R.color.bak_fg);
    put("CEN", R.color.cen_fg);
    put("CIR", R.color.cir_fg);
    put("DIS", R.color.dis_fg);
    put("DLR", R.color.dlr_fg);
    put("HAM", R.color.ham_fg);
    put("JUB", R.color.jub_fg);
    put("MET", R.color.met_fg);
    put("NOR", R.color.nor_fg);
    // NTN shares the NOR color; WAC likewise shares WAT below.
    put("NTN", R.color.nor_fg);
    put("OVE", R.color.ove_fg);
    put("PIC", R.color.pic_fg);
    put("VIC", R.color.vic_fg);
    put("WAT", R.color.wat_fg);
    put("WAC", R.color.wat_fg);

    // Capitalized keys mirror the upper-case set so either spelling gives the same color; H's maps
    // to the HAM color.
    put("Bak", R.color.bak_fg);
    put("Cen", R.color.cen_fg);
    put("Cir", R.color.cir_fg);
    put("Dis", R.color.dis_fg);
    put("Dlr", R.color.dlr_fg);
    put("Ham", R.color.ham_fg);
    put("H's", R.color.ham_fg);
    put("Jub", R.color.jub_fg);
    put("Met", R.color.met_fg);
    put("Nor", R.color.nor_fg);
    put("Ove", R.color.ove_fg);
    put("Pic", R.color.pic_fg);
    put("Vic", R.color.vic_fg);
    put("Wat", R.color.wat_fg);
    put("Wac", R.color.wat_fg);
  }
}
