/*
 * Follows the app's start-up chain the way the host would: it takes the package's launch intent,
 * builds and sets up the activity that intent names, and then takes whatever intent that activity
 * started, until no intent is left. The class names gathered along the way must read
 * AppEntryPoint, then MapManager, then TransportLocator. Backend.start() runs before the first
 * activity is built.
 */
package eu.obsalin.transportlocator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the launcher from the manifest as the host would, follows each activity that it
 * starts, and writes a picture of each screen to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

	@Test
	public void launcherBringsUpTheMapThroughMapManager() throws Exception {
		Backend.start();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<String> screens = new ArrayList<>();
		// The loop ends when an activity starts nothing, because getNextStartedActivity then
		// returns null. The cap of 10 stops a chain of activities that keep starting one another
		// from looping forever. The expected chain ends after its third screen.
		while (intent != null && screens.size() < 10) {
			Activity activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			screens.add(activity.getClass().getSimpleName());
			// Numbering each file by its position keeps the pictures in screen order, e.g.
			// "2-MapManager.png".
			picture(activity, screens.size() + "-" + activity.getClass().getSimpleName());
			intent = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals(List.of("AppEntryPoint", "MapManager", "TransportLocator"), screens);
	}

	private static void picture(Activity activity, String name) throws Exception {
		// The decor view is measured and laid out at exactly 480x800 before drawing, so the view
		// fills the whole bitmap, whatever size the test window has.
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
