/*
 * Handles both buttons of FeedbackDialog. Submit posts the report in the background, may also open
 * an email draft, and then dismisses the dialog; any other button cancels it.
 */
package eu.obsalin.transportlocator;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

final class FeedbackClickListener implements View.OnClickListener {

	final FeedbackDialog dialog;
	final Context context;
	
	FeedbackClickListener(FeedbackDialog dialog, Context context) {
		this.dialog = dialog;
		this.context = context;
	}
	
	public final void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.submitButton:
			
			// The type and the text fields are read here on the UI thread, before the task starts,
			// because the worker must not touch the views.
			final int type = dialog.reportType.getLastVisiblePosition();
			final String service = dialog.serviceField.getText().toString(), detail = dialog.detailField.getText().toString();
			// The post runs in the background, as the platform forbids network use on the UI thread.
			new AsyncTask<Object, Object, Boolean>() {
				@Override
				protected Boolean doInBackground(Object... params) {
					return dialog.sendReport(type, dialog.stopCode, service, detail);
				}

				@Override
				protected void onPostExecute(Boolean ok) {
					if (ok) {
						Toast.makeText(context, R.string.message_report_logged, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, R.string.message_no_internet, Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
    		
	        // The dialog is dismissed right after the post starts, so the toast showing the result
	        // uses the stored context rather than the dialog.
	        if (dialog.repeatAsEmail.isChecked()) {
	            	                    	        	
	        	// Any failure, such as no app being able to handle ACTION_SEND, is ignored, and
	        	// the dialog is still dismissed.
	        	try {
	        		Intent emailIntent = new Intent(Intent.ACTION_SEND);
	        		emailIntent.setType("plain/text");
	        		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
	        		emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.text_feedback_subject));
	        		
	        		StringBuilder sb = new StringBuilder();
	        		
	        		// For stop code X and name N, the body starts "Stop: (X) N"; a null or empty
	        		// code leaves out the stop part.
	        		if (dialog.stopCode != null && dialog.stopCode.length() > 0) {
	        			sb.append("Stop: (").append(dialog.stopCode).append(") ");
	        		}
	        		
	        		if (dialog.stopName != null) {
	        			sb.append(dialog.stopName);
	        		}
	        		
	        		sb.append("\n");
	        		sb.append("Service: ").append(dialog.serviceField.getText()).append("\n");
	        		sb.append("Details: ").append(dialog.detailField.getText()).append("\n");
	        		
	        		emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
	        		context.startActivity(emailIntent);
	        		
	        	} catch(Exception e) {}       		        
	        }
    		
			dialog.dismiss();
			break;
		// Every view id other than the submit button, including the cancel button, cancels the
		// dialog.
		default:
			dialog.cancel();
			break;
		}
		
	}

}
