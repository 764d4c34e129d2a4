package eu.obsalin.transportlocator;

import java.util.HashMap;

/**
 * A table containing all the line names.
 */
final class LineNameMap extends HashMap
{
  /**
   * Constructs a line name table.
   */
  LineNameMap()
  {
    // Keys are single letters, unlike the three-letter codes used by the other line tables.
    put("B", "Bakerloo");
    put("C", "Central");
    put("R", "Circle");
    put("D", "District");
    put("L", "DLR");
    put("H", "Hammersmith & City");
    put("J", "Jubilee");
    put("M", "Metropolitan");
    put("N", "Northern");
    put("O", "Overground");
    put("P", "Piccadilly");
    put("V", "Victoria");
    put("W", "Waterloo & City");
  }
}
