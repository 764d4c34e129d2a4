package eu.obsalin.transportlocator;

import java.util.HashMap;

/**
 * A table containing all the short line names.
 */
final class ShortLineNameMap extends HashMap
{
  /**
   * Constructs a line name table.
   */
  ShortLineNameMap()
  {
    // Keyed by three-letter codes, unlike the single-letter LineNameMap. HAM and WAC give
    // shortened names.
    put("BAK", "Bakerloo");
        put("CEN", "Central");
        put("CIR", "Circle");
        put("DIS", "District");
        put("DLR", "DLR");
        put("HAM", "Hammersmith");
        put("JUB", "Jubilee");
        put("MET", "Metropolitan");
        put("NTN", "Northern");
        put("OVE", "Overground");
        put("PIC", "Piccadilly");
        put("VIC", "Victoria");
        put("WAC", "Waterloo");
    }
}
