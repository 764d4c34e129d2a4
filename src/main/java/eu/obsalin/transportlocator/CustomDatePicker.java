package eu.obsalin.transportlocator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

/**
 * A dialog to pick a date and time from three cyclic selection lists.
 */
public final class CustomDatePicker extends AlertDialog implements View.OnClickListener, AbsListView.OnScrollListener,
  AdapterView.OnItemClickListener
{
  /**
   * Shared row array for the hour and minute lists. Its 120 null entries only set the row count;
   * shown text comes from the label arrays, so 120 gives 5 copies of the 24 hours and 10 copies of
   * the 12 minutes.
   */
  static final String[] cycleLabels = new String[120];
  /**
   * Twenty consecutive days, filled in by configure. The date list uses it as both rows and
   * labels, so its labels do not repeat.
   */
  static final String[] dateLabels = new String[20];
  static final String[] hourValues =
    { "00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18",
     "19", "20", "21", "22", "23" };
  /**
   * Twelve labels at the 5-minute minuteStep cover one hour, since 12 × 5 = 60. Changing
   * minuteStep means changing this table.
   */
  static final String[] minuteValues =
    { "00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55" };

  /**
   * The callback to notify when the time is set
   */
  PickedTimeListener callback;

  /**
   * The request code passed back to the callback
   */
  int requestCode;

  /**
   * The index of the currently selected date
   */
  int dateIndex;

  /**
   * The index of the currently selected hour
   */
  int hourIndex;

  /**
   * The index of the currently selected minute
   */
  int minuteIndex;

  /**
   * The date selection list
   */
  ListView dateList;

  /**
   * The button that scrolls the date selector list up by one
   */
  ImageButton earlierDateButton;
  
  /**
   * The button that scrolls the date selector list down by one
   */
  ImageButton laterDateButton;
    
  /**
   * The hour selection list
   */
  ListView hourList;
  
  /**
   * The button that scrolls the hour selector list up by one
   */
  ImageButton earlierHourButton;
  
  /**
   * The button that scrolls the hour selector list down by one
   */
  ImageButton laterHourButton;
  
  /**
   * The minute selection list
   */
  ListView minuteList;
  
  /**
   * The button that scrolls the minute selector list up by one
   */
  ImageButton earlierMinuteButton;
  
  /**
   * The button that scrolls the minute selector list down by one
   */
  ImageButton laterMinuteButton;

  /**
   * The currently selected date and time
   */
  Time selectedTime;

  /**
   * The UTC milliseconds since the epoch for the start of the day represented by the topmost item of dateList
   */
  long dayStartMillis;

  /**
   * The vertical offset of items in the list boxes
   */
  private int viewOffset = 2;

  /**
   * The step of minute labels
   */
  int minuteStep = 5;

  /**
   * Constructs the date and time picker
   * @param context The context to create the dialog in
   */
  public CustomDatePicker(Context context)
  {
    super(context);

    // Get the layout
    View root = getLayoutInflater().inflate(R.layout.tmu_time_picker, (ViewGroup) getCurrentFocus());

    this.dateList = (ListView) root.findViewById(R.id.dateList);
    // Item and label count are both 20, so itemCount is 0 and date rows map straight to days after
    // dayStartMillis.
    dateList.setAdapter(new TimeListAdapter(this, context, dateLabels, dateLabels));
    this.earlierDateButton = (ImageButton) root.findViewById(R.id.earlierDate);
    this.laterDateButton = (ImageButton) root.findViewById(R.id.laterDate);
    this.hourList = (ListView) root.findViewById(R.id.hourList);
    // 120 rows repeat 24 labels; itemCount is 48, the start of the third copy.
    hourList.setAdapter(new TimeListAdapter(this, context, cycleLabels, hourValues));
    this.earlierHourButton = (ImageButton) root.findViewById(R.id.earlierHour);
    this.laterHourButton = (ImageButton) root.findViewById(R.id.laterHour);
    this.minuteList = (ListView) root.findViewById(R.id.minList);
    // 120 rows repeat 12 labels; itemCount is 60, the start of the sixth copy.
    minuteList.setAdapter(new TimeListAdapter(this, context, cycleLabels, minuteValues));
    this.earlierMinuteButton = (ImageButton) root.findViewById(R.id.earlierMin);
    this.laterMinuteButton = (ImageButton) root.findViewById(R.id.laterMin);

    // Placeholder title, replaced by the formatted time once configure runs.
    setTitle("HH:MM");
    setView(root);

    // Initialize and set buttons
    Resources res = context.getResources();
    // Only this button reports a time; it relies on configure having set callback and
    // selectedTime.
    setButton(DialogInterface.BUTTON_POSITIVE, "Set", new SetTimeListener(this));
    // With no listener, the negative button just closes the dialog and reports nothing.
    setButton(DialogInterface.BUTTON_NEGATIVE, res.getString(R.string.option_cancel), (DialogInterface.OnClickListener) null);
  }

  /**
   * Initializes the date range and shows the specified value.
   * @param context The parent context.
   * @param date The initial date and time.
   * @param callback The function to execute when the date and time is set.
   * @param requestCode The unique request code for this request.
   */
  protected final void configure(Context context, Time date, PickedTimeListener callback, int requestCode)
  {

    // Initialize status
    this.callback = callback;
    this.requestCode = requestCode;
    // viewOffset is how many rows sit above the chosen value: 1 in landscape, 2 otherwise. All
    // index maths below depends on it.
    this.viewOffset =
        context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 2;

    // Initialize times
    Time systemTime = new Time();
    systemTime.setToNow();
    this.selectedTime = new Time();
    selectedTime.set(date);
    // Times in the past are replaced with the current time.
    if (selectedTime.before(systemTime))
    {
      selectedTime.setToNow();
    }
    // Rounds down to the minute step, e.g. 43 becomes 40.
    selectedTime.minute = (selectedTime.minute / this.minuteStep) * this.minuteStep;

    // Get the UTC milliseconds since the epoch of the local midnight that starts the first date
    systemTime.monthDay -= this.viewOffset;
    systemTime.hour = systemTime.minute = systemTime.second = 0;
    // normalize carries the subtracted days back into the previous month, e.g. the 1st minus 2
    // days becomes the 30th when that month has 31 days.
    systemTime.normalize(true);
    this.dayStartMillis = systemTime.toMillis(true);

    // Set up the values and ranges to show in the layout boxes
    this.dateIndex =
        ((TimeListAdapter) this.dateList.getAdapter()).itemCount + (int) (selectedTime.toMillis(true) - dayStartMillis)
          / (3600 * 24 * 1000) - viewOffset;
    // Each index is the top row, itemCount + value − viewOffset. For hour 14 in portrait this is
    // 48 + 14 − 2 = 60, so row 62 shows 62 % 24 = 14. For minute 40 it is 60 + 8 − 2 = 66, so row
    // 68 shows label 8, "40".
    this.hourIndex = ((TimeListAdapter) this.hourList.getAdapter()).itemCount + selectedTime.hour - viewOffset;
    this.minuteIndex =
        ((TimeListAdapter) this.minuteList.getAdapter()).itemCount + selectedTime.minute / this.minuteStep - viewOffset;
    setTitle(selectedTime.format("%A %d %b, %H:%M"));

    // Add the date labels
    Time timeCursor = new Time();
    // The labels start at the same local midnight as dayStartMillis, so label n is n days after it.
    timeCursor.set(this.dayStartMillis);
    timeCursor.normalize(true);
    for (int index = 0; index < this.dateLabels.length; index++)
    {
      this.dateLabels[index] = timeCursor.format("%a %d/%m");
      // normalize rolls monthDay over into the next month, e.g. day 32 of a 31-day month becomes
      // the 1st.
      timeCursor.monthDay += 1;
      timeCursor.normalize(true);
    }
    
  }

  @Override
  public final void onStart()
  {
    super.onStart();
    // Listeners are attached only while the dialog is started and removed again in onStop.
    this.dateList.setOnItemClickListener(this);
    this.dateList.setOnScrollListener(this);
    this.earlierDateButton.setOnClickListener(this);
    this.laterDateButton.setOnClickListener(this);
    this.hourList.setOnItemClickListener(this);
    this.hourList.setOnScrollListener(this);
    this.earlierHourButton.setOnClickListener(this);
    this.laterHourButton.setOnClickListener(this);
    this.minuteList.setOnItemClickListener(this);
    this.minuteList.setOnScrollListener(this);
    this.earlierMinuteButton.setOnClickListener(this);
    this.laterMinuteButton.setOnClickListener(this);
    
    // Force scroll
    this.dateList.setSelectionFromTop(this.dateIndex, 0);
    // Places each index at the top, so the chosen value appears viewOffset rows lower.
    this.hourList.setSelectionFromTop(this.hourIndex, 0);
    this.minuteList.setSelectionFromTop(this.minuteIndex, 0);
  }

  @Override
  public final void onStop()
  {
    super.onStop();
    // Detached so list events after stopping cannot change selectedTime.
    this.dateList.setOnItemClickListener(null);
    this.dateList.setOnScrollListener(null);
    this.earlierDateButton.setOnClickListener(null);
    this.laterDateButton.setOnClickListener(null);
    this.hourList.setOnItemClickListener(null);
    this.hourList.setOnScrollListener(null);
    this.earlierHourButton.setOnClickListener(null);
    this.laterHourButton.setOnClickListener(null);
    this.minuteList.setOnItemClickListener(null);
    this.minuteList.setOnScrollListener(null);
    this.earlierMinuteButton.setOnClickListener(null);
    this.laterMinuteButton.setOnClickListener(null);
  }

  @Override
  public final void onItemClick(AdapterView parent, View v, int position, long id)
  {

    // handle the appropriate click by storing the value and convert to a cyclic index
    switch (parent.getId()) {
    case R.id.dateList:
      int dateCount = ((TimeListAdapter) this.dateList.getAdapter()).labelCount;
      // Here the index is the tapped row itself; the list is scrolled so that row sits viewOffset
      // rows below the top.
      this.dateIndex = position;
      this.dateList.setSelectionFromTop(this.dateIndex - this.viewOffset, 0);
      // Keeps the local time of day and moves to the tapped day. Tapping row 3 gives dayStartMillis
      // plus 3 days plus the current local time of day.
      this.selectedTime.set(this.dateIndex * (3600 * 24 * 1000) + ((selectedTime.toMillis(true) - this.dayStartMillis) % (3600 * 24 * 1000))
        + this.dayStartMillis);
      break;
    case R.id.hourList:
      int hourCount = ((TimeListAdapter) this.hourList.getAdapter()).labelCount;
      this.hourIndex = position;
      this.hourList.setSelectionFromTop(this.hourIndex - this.viewOffset, 0);
      // Row 62 gives hour 62 % 24 = 14.
      this.selectedTime.hour = this.hourIndex % hourCount;
      break;
    case R.id.minList:
      int minuteCount = ((TimeListAdapter) this.minuteList.getAdapter()).labelCount;
      this.minuteIndex = position;
      this.minuteList.setSelectionFromTop(this.minuteIndex - this.viewOffset, 0);
      // Row 68 gives (68 % 12) × 5 = 40.
      this.selectedTime.minute = (this.minuteIndex % minuteCount) * this.minuteStep;
      break;
    }
    setTitle(selectedTime.format("%A %d %b, %H:%M"));
  }

  @Override
  public final void onClick(View view)
  {
    if (view.getId() == R.id.earlierDate) {
      int dateCount = ((TimeListAdapter) this.dateList.getAdapter()).labelCount;
      // Moves one row up from the current top row.
      this.dateIndex = (this.dateList.getFirstVisiblePosition() - 1) % dateCount;
      this.dateList.setSelectionFromTop(this.dateIndex, 0);
      // The chosen day is viewOffset rows below the new top row.
      this.selectedTime.set(((this.dateIndex + this.viewOffset) * (3600 * 24 * 1000))
        + ((selectedTime.toMillis(true) - this.dayStartMillis) % (3600 * 24 * 1000)) + this.dayStartMillis);
    } else if (view.getId() == R.id.laterDate) {
      int dateCount = ((TimeListAdapter) this.dateList.getAdapter()).labelCount;
      this.dateIndex = (this.dateList.getFirstVisiblePosition() + 1) % dateCount;
      this.dateList.setSelectionFromTop(this.dateIndex, 0);
      this.selectedTime.set(((this.dateIndex + this.viewOffset) * (3600 * 24 * 1000))
        + ((selectedTime.toMillis(true) - this.dayStartMillis) % (3600 * 24 * 1000)) + this.dayStartMillis);
    } else if (view.getId() == R.id.earlierHour) {
      int hourCount = ((TimeListAdapter) this.hourList.getAdapter()).labelCount;
      this.hourIndex = (this.hourList.getFirstVisiblePosition() - 1) % hourCount;
      // Adding 48 moves the list back into the middle copies. 48 is a multiple of both 24 and 12,
      // so row index + 48 shows the same label as index. From top row 61, "later" gives 62 % 24 =
      // 14, scrolls to row 62 and selects hour 16 in portrait.
      this.hourList.setSelectionFromTop(this.hourIndex + 48, 0);
      // The chosen hour is the label viewOffset rows below the top row.
      this.selectedTime.hour = (this.hourIndex + this.viewOffset) % hourCount;
    } else if (view.getId() == R.id.laterHour) {
      int hourCount = ((TimeListAdapter) this.hourList.getAdapter()).labelCount;
      this.hourIndex = (this.hourList.getFirstVisiblePosition() + 1) % hourCount;
      this.hourList.setSelectionFromTop(this.hourIndex + 48, 0);
      this.selectedTime.hour = (this.hourIndex + this.viewOffset) % hourCount;
    } else if (view.getId() == R.id.earlierMin) {
      int minuteCount = ((TimeListAdapter) this.minuteList.getAdapter()).labelCount;
      this.minuteIndex = (this.minuteList.getFirstVisiblePosition() - 1) % minuteCount;
      this.minuteList.setSelectionFromTop(this.minuteIndex + 48, 0);
      // Same scheme as the hours, reduced modulo 12 and multiplied by the 5-minute step.
      this.selectedTime.minute = ((this.minuteIndex + this.viewOffset) % minuteCount) * this.minuteStep;
    } else if (view.getId() == R.id.laterMin) {
      int minuteCount = ((TimeListAdapter) this.minuteList.getAdapter()).labelCount;
      this.minuteIndex = (this.minuteList.getFirstVisiblePosition() + 1) % minuteCount;
      this.minuteList.setSelectionFromTop(this.minuteIndex + 48, 0);
      this.selectedTime.minute = ((this.minuteIndex + this.viewOffset) % minuteCount) * this.minuteStep;
    }
    setTitle(selectedTime.format("%A %d %b, %H:%M"));
  }

  /**
   * Nothing is done while the list is moving; values update only once scrolling stops.
   */
  @Override
  public final void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount)
  {}

  /*
   * Snaps the list to the nearest item when scrolling stops and updates the selected time.
   */
  @Override
  public final void onScrollStateChanged(AbsListView view, int scrollState)
  {
    // Acts only when scrolling has stopped and rows exist to measure.
    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getChildCount() > 0) {
      View firstView = view.getChildAt(0);
      int value = ((ListView) view).getFirstVisiblePosition();
      int top = firstView.getTop();
      int bottom = firstView.getBottom();
      int count = ((TimeListAdapter) view.getAdapter()).labelCount;
      int offset = ((TimeListAdapter) view.getAdapter()).itemCount;
      // A negative top means the first row is partly hidden. If the hidden part is larger than the
      // visible part (bottom < −top), the list snaps to the next row.
      if ((top > 0 || bottom < -top) && view.getChildCount() != value)
      {
        // Turns the top row into the label index of the chosen value. Top row 61 in portrait gives
        // (61 + 1 + 2) % 24 = 16.
        value = (value + 1 + this.viewOffset) % count;
      } else {
        value = (value + this.viewOffset) % count;
      }
      ((ListView) view).setSelectionFromTop(value + offset - this.viewOffset, 0);
      switch (view.getId()) {
      case R.id.dateList:
        this.dateIndex = value - this.viewOffset;
        // The chosen day is value days after dayStartMillis, keeping the local time of day.
        this.selectedTime.set((value * (3600 * 24 * 1000)) + ((selectedTime.toMillis(true) - this.dayStartMillis)
          % (3600 * 24 * 1000)) + this.dayStartMillis);
        break;
      case R.id.hourList:
        this.hourIndex = value - this.viewOffset;
        this.selectedTime.hour = value;
        break;
      case R.id.minList:
        this.minuteIndex = value - this.viewOffset;
        // Label 8 becomes minute 40.
        this.selectedTime.minute = value * this.minuteStep;
        break;
      }
      setTitle(selectedTime.format("%A %d %b, %H:%M"));
    }
  }
}
