/*
 * Handles both editor buttons. Save writes the two edited descriptions for the dialog's stop to
 * StopDatabase and then dismisses; any other button cancels.
 */
package eu.obsalin.transportlocator;

import android.view.View;
import android.widget.EditText;

final class StopEditorClickListener implements View.OnClickListener {
	final StopEditorDialog dialog;
	
	StopEditorClickListener(StopEditorDialog stopEditorDialog) {
		dialog = stopEditorDialog;
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		case R.id.saveButton:
			try {
				StopDatabase.open(dialog.getContext().getApplicationContext());
				StopDatabase.updateStop(dialog.stopId, 
						((EditText) dialog.findViewById(R.id.stopDesc1)).getText().toString(),
						((EditText) dialog.findViewById(R.id.stopDesc2)).getText().toString());
			} catch (Exception e) {
				// A failed save is ignored, and the dialog is still dismissed.
				;
			}
			dialog.dismiss();
			break;
		default:
			dialog.cancel();
			break;
		}
	}

}
