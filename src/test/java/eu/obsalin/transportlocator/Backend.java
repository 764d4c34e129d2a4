package eu.obsalin.transportlocator;

import java.io.IOException;

/** Starts the backend stand-in once, on the port that the string resource http_base names. */
final class Backend {
	private static boolean started;

	static synchronized void start() throws IOException {
		if (!started) {
			System.setProperty("backend.feedbackLog", "target/feedback.log");
			backend.BackendServer.start(8089, "stubs/backend/data.txt");
			started = true;
		}
	}
}
