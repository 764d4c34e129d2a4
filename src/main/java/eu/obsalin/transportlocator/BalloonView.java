/*
 * Balloon content view inflated from balloon_overlay into itself; setData copies an item's title
 * and snippet into its two TextViews.
 */
package eu.obsalin.transportlocator;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The balloon shown over a tapped map item (layout balloon_overlay): its title, and its snippet,
 * which may hold HTML.
 */
final class BalloonView extends FrameLayout {

	private final TextView title;
	private final TextView snippet;

	BalloonView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.balloon_overlay, this);
		// These are looked up once after inflation, so the layout must contain both ids.
		title = (TextView) findViewById(R.id.balloon_item_title);
		snippet = (TextView) findViewById(R.id.balloon_item_snippet);
	}

	final void setData(BalloonOverlayItem item) {
		title.setText(item.getTitle());
		String text = item.getSnippet();
		// A null or empty snippet hides the row with GONE, so the balloon shrinks to the title;
		// any other snippet is rendered from HTML as styled text.
		if (text != null && text.length() > 0) {
			snippet.setText(Html.fromHtml(text));
			snippet.setVisibility(View.VISIBLE);
		} else {
			snippet.setVisibility(View.GONE);
		}
	}
}
