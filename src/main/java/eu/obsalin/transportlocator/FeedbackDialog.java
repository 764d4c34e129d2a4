/*
 * Dialog for reporting a problem with a stop or service. The constructor fills the form from its
 * arguments and wires both buttons to one FeedbackClickListener, which reads the package-visible
 * fields and calls sendReport off the UI thread. sendReport signs the values through StopDatabase
 * and posts them as a form to the server.
 */
package eu.obsalin.transportlocator;

import android.app.Dialog;
import android.content.Context;
import android.provider.Settings.Secure;
import android.text.format.Time;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public final class FeedbackDialog extends Dialog {

    public final String tag = "FeedbackActivity";    
    
    String stopCode;
    String stopName;
    
    CheckBox repeatAsEmail;
    EditText serviceField;
    EditText detailField;
    Spinner reportType;
    
    public FeedbackDialog(Context context, String stopCode, String stopName, String service) {
    	this(context, stopCode, stopName, service, null);
    }
    
    public FeedbackDialog(Context context, String stopCode, String stopName, String service, String detail) {
    	
    	super(context);
    	
    	this.stopCode = stopCode;
    	this.stopName = stopName;
    	
    	// Window features must be requested before setContentView, or the platform throws.
    	requestWindowFeature(Window.FEATURE_LEFT_ICON);
    	
        setContentView(R.layout.feedback_layout);
        
        repeatAsEmail = (CheckBox)findViewById(R.id.repeatAsEmail);
        reportType = (Spinner)findViewById(R.id.reportType);
        
        // A non-empty stop code gives the stop-style title; a null or empty code gives the plain
        // title with only the name.
        if (stopCode != null && stopCode.length() > 0) {
        	setTitle("Report : " + stopName + " (stop)");
        	// This exact stop code pre-checks the email copy and selects the spinner's second
        	// entry.
        	if ("TMUEXCEPTION".equals(stopCode)) {
        		repeatAsEmail.setChecked(true);
        		reportType.setSelection(1);
        	}
        } else {
        	setTitle("Report :" + stopName);
        }
        
        serviceField = (EditText)findViewById(R.id.service);
        if (service != null) {
        	serviceField.setText(service);
        }
        
        detailField = (EditText)findViewById(R.id.detail);
        if (detail != null) {
        	detailField.setText(detail);
        }
        
        FeedbackClickListener ocl = new FeedbackClickListener(this, context);
        
        Button submitButton = (Button)findViewById(R.id.submitButton);
        submitButton.setOnClickListener(ocl);
        Button cancelButton = (Button)findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(ocl);
    }

    /**
     * Returns true only for HTTP 200; any other status or any exception gives false. The request
     * runs on the calling thread, which must not be the UI thread.
     */
    protected final boolean sendReport(int reportType, String stopCode, String service, String detail) {
        boolean ok = false;
        String rt = Integer.toString(reportType);
        try {
        	
            Time now = new Time();
            now.setToNow();
            ArrayList nvps = new ArrayList();
            // Null service or detail values are sent as "-". addSignedParams receives the time,
            // the device's ANDROID_ID and the other values with nvps, and that list then becomes
            // the form body.
            StopDatabase.addSignedParams(getContext().getString(R.string.authtag_a), new String[]{
                  now.format3339(false),
                  Secure.getString(getContext().getContentResolver(), Secure.ANDROID_ID),
                  (rt == null ? "-" : rt),
                  stopCode,
                  (service == null ? "-" : service),
                  (detail == null ? "-" : detail),
            },nvps);            
            HttpClient httpclient = new DefaultHttpClient();

            // The endpoint is the http_base string resource with the script name appended.
            HttpPost httpost = new HttpPost(getContext().getString(R.string.http_base) + "logFeedback.php");
            
            httpost.setEntity(new UrlEncodedFormEntity(nvps));
            HttpResponse ans = httpclient.execute(httpost);

            if (ans.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                ok = true;
            } else {
                ok = false;
            }
            
        } catch (Exception e) { }
        
        return ok;
    }
    
}
