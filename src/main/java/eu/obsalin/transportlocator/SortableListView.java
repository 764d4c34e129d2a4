/*
 * Follows one gesture at a time from ACTION_DOWN. It records the touched row, and on the first
 * move past the touch slop it switches into drag or swipe mode, cancelling the list's own
 * handling. While a mode is active the row view follows the finger by translation. On ACTION_UP a
 * drag reports the target position to the DropListener and a long enough swipe reports the row to
 * the RemoveListener, while ACTION_CANCEL only puts the row back. Touches that never enter a mode
 * go to ListView unchanged.
 */
package eu.obsalin.transportlocator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A list whose rows can be dragged up or down by their icon (the left edge of the row) to a new
 * position, and swiped sideways off the list. Each gesture works only while its listener is set;
 * taps and long presses work as in any list.
 */
public final class SortableListView extends ListView {

	/**
	 * Gesture state. It is reset to NONE at every touch down and after every touch end.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int SWIPE = 2;

	private DropListener sortListener;
	private RemoveListener removeListener;

	private final int grabWidth;
	private final int touchSlop;

	private int mode = NONE;
	private int startPosition;
	private float startX;
	private float startY;
	private View item;

	public SortableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The grab area is 48 dp wide; at density 1.5 that is 72 px measured from the list's left
		// edge.
		grabWidth = (int) (48 * getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public final void setSortListener(DropListener listener) {
		sortListener = listener;
	}

	public final void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mode = NONE;
			startX = ev.getX();
			startY = ev.getY();
			startPosition = pointToPosition((int) startX, (int) startY);
			// getChildAt counts only visible rows, so the adapter position is made relative to the
			// first visible one. A touch between or below rows leaves item null, and no drag or
			// swipe can start.
			item = startPosition == INVALID_POSITION ? null : getChildAt(startPosition - getFirstVisiblePosition());
			break;

		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - startX;
			float dy = ev.getY() - startY;
			// The mode is chosen once per gesture, on the first move that crosses the slop. After
			// that the row follows the finger until the touch ends.
			if (mode == NONE && item != null) {
				// Drag is checked first, so a vertical move that began in the grab area always
				// drags, even if it also moved sideways.
				if (sortListener != null && startX < grabWidth && Math.abs(dy) > touchSlop) {
					mode = DRAG;
				} else if (removeListener != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
					mode = SWIPE;
				}
				if (mode != NONE) {
					// The list stops its own handling of the touch (scroll, press, long press).
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
			}
			if (mode == DRAG) {
				// Only the row's drawing is moved. Its layout slot stays where it was until the
				// listener reorders the data.
				item.setTranslationY(dy);
				return true;
			}
			if (mode == SWIPE) {
				item.setTranslationX(dx);
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mode != NONE) {
				// Both translations are reset for either mode and either end action, so a
				// cancelled gesture leaves the row in place.
				item.setTranslationX(0);
				item.setTranslationY(0);
				if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
					if (mode == DRAG) {
						// The start x is used rather than the current one, so a finger that
						// drifted sideways still hits a row column.
						int to = pointToPosition((int) startX, (int) ev.getY());
						if (to == INVALID_POSITION) {
							// Dropped above or below the rows.
							to = ev.getY() < item.getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
						}
						if (to != startPosition) {
							// The target position comes first and the original position second.
							// Dropping a row back on itself reports nothing.
							sortListener.onDrop(to, startPosition);
						}
					} else if (Math.abs(ev.getX() - startX) > getWidth() / 2) {
						removeListener.onRemove(startPosition);
					}
				}
				mode = NONE;
				item = null;
				// Returning true consumes the end event, because the list already received a
				// cancel when the mode started.
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
