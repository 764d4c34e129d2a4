package eu.obsalin.transportlocator;

import java.util.ArrayList;

/**
 * A collection of vertical accessibility descriptors.
 */
final class VerticalAccessList extends ArrayList
{
  /**
   * Construct a list of vertical accessibility descriptors
   */
  VerticalAccessList()
  {
    // Holds the same instances as AccessFeatureList, limited to the entries that change level.
    add(TransportRegistry.stairs);
    add(TransportRegistry.escalators);
    add(TransportRegistry.lifts);
  }
}
