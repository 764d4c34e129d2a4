/*
 * Image button that draws one short horizontal line per registered transport mode over its image,
 * showing which modes are enabled in a bit mask. setModeMask stores the mask and onDraw reads it
 * with TransportRegistry.transportModes in registry order; the mask does not trigger a redraw by
 * itself.
 */
package eu.obsalin.transportlocator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TMUModeButton extends ImageView {

	static float unitScale = 1.0f;
	static float rowWidthRatio = 0.85f;
	/**
	 * Fractions of the view height: first row offset and gap between rows.
	 */
	static float rowTopMargin = 2.0f / 24f;
	static float rowSpacing = 2.4f / 24f;

	int modeMask;

	Paint strokePaint = new Paint();
	Paint highlightPaint = new Paint();

	public TMUModeButton(Context context) {
		super(context);
		initPaints();
	}

	public TMUModeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public TMUModeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	private void initPaints() {
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(0xFF00FF00);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);		// No effect on horiz. lines
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(3);
        
		highlightPaint.setAntiAlias(true);
		highlightPaint.setColor(0xFFFF0000);
		highlightPaint.setStyle(Paint.Style.STROKE);
		highlightPaint.setStrokeJoin(Paint.Join.ROUND);		// No effect on horiz. lines
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);
        highlightPaint.setStrokeWidth(3);	
	}

	public final void setModeMask(int modeMask) {
		this.modeMask = modeMask; 
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);

		int numModes = TransportRegistry.transportModes.size();

		for (int i = 0; i < numModes; i++) {
			TransportMode m = (TransportMode) TransportRegistry.transportModes.get(i);

			int h = getHeight();
			// Row i sits at (rowTopMargin + rowSpacing * i) of the height; for h = 48 and i = 2
			// this gives 48 * 0.1 * 2 + 48 / 12 = 13.6, truncated to 13, with x running from 40 to
			// 48.
			int y1 = (int) (h * rowSpacing * i + rowTopMargin * h);
			// Line runs from a fixed fraction of the height to the height itself
			int x1 = (int) (rowWidthRatio * h);
			int x2 = h;

			// A mode whose flag bit is set in the mask is drawn with strokePaint, any other with
			// highlightPaint.
			Paint p = ((m.modeFlag & modeMask) > 0) ? strokePaint : highlightPaint;
			c.drawLine(x1, y1, x2, y1, p);
		}
	}

}
