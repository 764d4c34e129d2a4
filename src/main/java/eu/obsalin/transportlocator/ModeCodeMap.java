/*
 * A lookup table filled once in the constructor. Callers rely on SparseIntArray.get returning 0
 * for codes that are not listed.
 */
package eu.obsalin.transportlocator;

import android.util.SparseIntArray;

/**
 * Maps a leg's mode code (Means when 97 or above, otherwise MOT) to its index in
 * JourneyPlanViewer.modeIcons and modeLabels. Unknown codes give 0.
 */
final class ModeCodeMap extends SparseIntArray
{
  ModeCodeMap()
  {
    // MOT 0-11 (rail 0, ..., bus 5, ...) follow the table from index 1; Means 97-103 (stay seated, secure, walk 99/100, bikes) are 13-19.
    for (int mot = 0; mot <= 11; mot++) put(mot, mot + 1);
    // For example, Means 99 maps to 15 and 103 to 19, while MOT 5 maps to 6.
    for (int means = 97; means <= 103; means++) put(means, means - 84);
  }
}
