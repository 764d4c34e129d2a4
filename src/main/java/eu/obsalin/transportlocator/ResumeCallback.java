/*
 * Both methods take the screen's Context; shouldShow reports whether show applies there.
 */
package eu.obsalin.transportlocator;

import android.content.Context;

/**
 * Something that may be shown to the user when a screen resumes, such as a server message.
 */
public interface ResumeCallback {
	boolean shouldShow(Context context);

	void show(Context context);
}
