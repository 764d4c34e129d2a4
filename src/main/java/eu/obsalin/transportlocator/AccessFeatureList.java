package eu.obsalin.transportlocator;

import java.util.ArrayList;

/**
 * A collection of accessibility descriptors.
 */
final class AccessFeatureList extends ArrayList
{
  /**
   * Construct a list of accessibility descriptors
   */
  AccessFeatureList()
  {
    // Holds all five accessibility entries; the vertical and level lists split them three and two.
    add(TransportRegistry.stairs);
    add(TransportRegistry.escalators);
    add(TransportRegistry.lifts);
    add(TransportRegistry.level);
    add(TransportRegistry.wheelchair);
  }
}
