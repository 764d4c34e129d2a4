/*
 * Holds one TransportMode per travel mode and accessibility feature, each pairing a drawable, a
 * name string and its own single-bit flag, so flags can be ORed into one mask and tested with AND.
 * Static fields are initialized in the order they are written, so each list built here only sees
 * modes declared above it.
 */
package eu.obsalin.transportlocator;

import java.util.ArrayList;

/**
 * A class constructing and containing transport mode information.
 */
public final class TransportRegistry
{
  /**
   * Travel mode flags run from bit 1 to bit 9; bit 0 and bit 10 are given to no mode here.
   */
  static final TransportMode underground = new TransportMode(R.drawable.ic_use_uground, R.string.mot_name_uground, 1 << 1);
    
  static final TransportMode bus = new TransportMode(R.drawable.ic_use_bus, R.string.mot_name_bus, 1 << 2);
    
  static final TransportMode rail = new TransportMode(R.drawable.ic_use_rail, R.string.mot_name_rail, 1 << 3);
    
  static final TransportMode dlr = new TransportMode(R.drawable.ic_use_dlr, R.string.mot_name_dlr, 1 << 4);
    
  static final TransportMode ferry = new TransportMode(R.drawable.ic_use_ferry, R.string.mot_name_ferry, 1 << 5);
    
  static final TransportMode tram = new TransportMode(R.drawable.ic_use_tram, R.string.mot_name_tram, 1 << 6);
    
  static final TransportMode coach = new TransportMode(R.drawable.ic_use_coach, R.string.mot_name_coach, 1 << 7);

  static final TransportMode cable = new TransportMode(R.drawable.ic_use_cable, R.string.mot_name_cable, 1 << 8);
    
  static final TransportMode overground = new TransportMode(R.drawable.ic_use_overground, R.string.mot_name_oground, 1 << 9);

  /**
   * Placed after all nine travel modes so none of them is still null when this list is built.
   */
  static ArrayList transportModes = new TransportModeList();

  /**
   * Accessibility flags start at bit 11, so they never overlap the travel mode bits in a shared
   * mask.
   */
  static final TransportMode stairs = new TransportMode(R.drawable.ic_use_stairs_up, R.string.mot_name_stairs, 1 << 11);

  static final TransportMode escalators = new TransportMode(R.drawable.ic_use_esc_up, R.string.mot_name_escalators, 1 << 12);

  static final TransportMode lifts = new TransportMode(R.drawable.ic_use_lift_up, R.string.mot_name_lifts, 1 << 13);

  static final TransportMode level = new TransportMode(R.drawable.ic_use_level_access, R.string.mot_name_level, 1 << 14);

  static final TransportMode wheelchair = new TransportMode(R.drawable.ic_use_wheelchair, R.string.mot_name_wheelchair, 1 << 15);

  /**
   * Like transportModes, these lists must follow the entries they contain, or they would receive
   * nulls.
   */
  static ArrayList accessFeatures = new AccessFeatureList();

  /**
   * These two split accessFeatures: stairs, escalators and lifts here, level access and wheelchair
   * in levelAccess.
   */
  static ArrayList verticalAccess = new VerticalAccessList();

  static ArrayList levelAccess = new LevelAccessList();
}
