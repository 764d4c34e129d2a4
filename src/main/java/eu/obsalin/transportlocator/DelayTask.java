/*
 * Shows the downloading dialog on the UI thread, sleeps half a second in the background, then
 * removes the dialog, giving a short pause with the progress dialog up and no other work. The
 * returned interruption, if any, is not read.
 */
package eu.obsalin.transportlocator;

import android.os.AsyncTask;

final class DelayTask extends AsyncTask {
	final DeparturesListViewer viewer;

	DelayTask(final DeparturesListViewer viewer) {
		this.viewer = viewer;
	}

	DelayTask(final DeparturesListViewer viewer, final byte unused) {
		this(viewer);
	}

	@Override
	protected final Object doInBackground(final Object[] noparams) {
		return DelayTask.delay();
	}

    @Override
	protected final void onPostExecute(final Object result) {
    	try { viewer.removeDialog(R.id.DIALOG_DOWNLOADING); } catch (final Exception e) { }
    }

    @Override
	protected final void onPreExecute() {
    	viewer.showDialog(R.id.DIALOG_DOWNLOADING);
    }

	/**
	 * Returns null after a full 500 ms sleep, or the InterruptedException if the sleep was cut
	 * short.
	 */
	private static Exception delay() {
		Exception ex;
		try {
			Thread.sleep(500);
			ex = null;
		} catch (final InterruptedException e) {
			ex = e;
		}
		return ex;
	}
}
