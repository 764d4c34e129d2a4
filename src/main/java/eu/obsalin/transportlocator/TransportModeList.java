/*
 * Fixed list of the modes held in TransportRegistry, in the order added here, which is the order
 * callers iterate. The list is a raw ArrayList, so elements come out as Object and callers must
 * cast them.
 */
package eu.obsalin.transportlocator;

import java.util.ArrayList;

/**
 * A collection of all the modes of transport.
 */
final class TransportModeList extends ArrayList
{
  /**
   * Construct a list of transport modes
   */
  TransportModeList()
  {
    add(TransportRegistry.underground);
    add(TransportRegistry.bus);
    add(TransportRegistry.rail);
    // Overground comes fourth although its flag is the highest, so this order differs from bit
    // order.
    add(TransportRegistry.overground);
    add(TransportRegistry.dlr);
    add(TransportRegistry.ferry);
    add(TransportRegistry.tram);
    add(TransportRegistry.coach);
    add(TransportRegistry.cable);
  }
}
