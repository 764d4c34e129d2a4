/*
 * Immutable holder pairing an icon resource and a label resource with the option bit of one mode.
 */
package eu.obsalin.transportlocator;

/**
 * A mode of transport or access feature offered in the route options, with its option bit.
 */
final class TransportMode
{
  final int iconRes;
  final int label;
  final int modeFlag;

  TransportMode(int iconRes, int labelRes, int modeFlag)
  {
    this.iconRes = iconRes;
    this.label = labelRes;
    this.modeFlag = modeFlag;
  }
}
