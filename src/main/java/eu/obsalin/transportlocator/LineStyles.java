package eu.obsalin.transportlocator;

import java.util.HashMap;

/**
 * A collection of name and color tables used for all the style components of the GUI.
 */
public final class LineStyles
{
  /**
   * A table containing all the line names
   */
  public static final HashMap lineNames = new LineNameMap();
    
  /**
   * A table containing all the dark colors used for line rendering in various contexts
   */
  public static final HashMap lineForegroundColors = new LineForegroundColorMap();
    
  /**
   * A table containing all the light colors used for line rendering in various contexts
   */
  public static final HashMap lineBackgroundColors = new LineBackgroundColorMap();
  
  /**
   * A table containing the vertical draw shift of the icons for each line type to compensate for the
   * shape of the foreground symbol
   */
  public static final HashMap lineShifts = new LineShiftMap();

  /**
   * A table containing the horizontal draw shift of the icons for each line type to compensate for the
   * shape of the foreground symbol
   */
  public static final HashMap lineAlignments = new LineAlignmentMap();
  
  /**
   * A table containing all the short line names
   */
  public static final HashMap shortLineNames = new ShortLineNameMap();
}
