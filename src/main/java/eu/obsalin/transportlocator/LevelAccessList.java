package eu.obsalin.transportlocator;

import java.util.ArrayList;

/**
 * A collection of level accessibility descriptors.
 */
final class LevelAccessList extends ArrayList
{
  /**
   * Construct a list of level accessibility descriptors
   */
  LevelAccessList()
  {
    // Holds the same instances as AccessFeatureList, limited to level access entries.
    add(TransportRegistry.level);
    add(TransportRegistry.wheelchair);
  }
}
