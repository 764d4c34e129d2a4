package eu.obsalin.transportlocator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * A list adapter that populates the date and time selectors.
 */
final class TimeListAdapter extends ArrayAdapter {
  /**
   * The inflater to use for views
   */
  private final LayoutInflater inflater;
  
  /**
   * The dialog whose lists are populated by this adapter
   */
  final CustomDatePicker dialog;
  
  /**
   * The labels to use for this menu
   */
  private final String[] labels;
  
  /**
   * The cyclic label count of this menu
   */
  protected final int labelCount;

  /**
   * The total item count of this menu (must be a multiple of the label count)
   */
    protected final int itemCount;
    
  /**
   * Constructs a list adapter
   * @param dialog The dialog whose lists are populated by this adapter
   * @param context The context the menu is part of
   * @param items The items to display in the menu
   * @param labels The labels to use for this menu
   */
  public TimeListAdapter(CustomDatePicker dialog, Context context, String[] items, String[] labels) {
    // The items array only sets the row count; getView reads the text from labels.
    super(context, R.layout.tmu_time_picker_item, items);
    
    this.dialog = dialog;
    this.inflater = LayoutInflater.from(context);
    this.labels = labels;
    this.labelCount = labels.length;
    // itemCount is the largest multiple of labelCount not above half the rows. With 120 rows: 24
    // labels give 48 and 12 labels give 60. With 20 rows and 20 labels it gives 0.
    this.itemCount = this.labelCount * (items.length / this.labelCount / 2);
  }

  @Override
  public final View getView(int position, View view, ViewGroup parent) {
    if (view == null) {
      // Recycled rows are reused; only their text is replaced.
      view = this.inflater.inflate(R.layout.tmu_time_picker_item, parent, false);
    }

    // Labels repeat every labelCount rows, so row 62 of the hour list shows "14".
    int timeIndex = position % this.labelCount; 
    ((TextView) view.findViewById(R.id.timeview)).setText(this.labels[timeIndex]);
    return view;
  }

}
