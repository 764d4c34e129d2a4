package eu.obsalin.transportlocator;

import java.io.IOException;
import java.net.BindException;

/**
 * Starts the backend stand-in once per test run, on the port that the string resource http_base
 * names. The mark is a system property because Robolectric loads this class again in each sandbox.
 */
final class Backend {

	static synchronized void start() throws IOException {
		if (System.getProperty("backend.started") == null) {
			System.setProperty("backend.feedbackLog", "target/feedback.log");
			try {
				backend.BackendServer.start(8089, "stubs/backend/data.txt");
			} catch (BindException e) {
				// A stand-in started by hand already listens there.
			}
			// The mark is set even after a BindException, so later calls do not try to bind again.
			System.setProperty("backend.started", "true");
		}
	}
}
