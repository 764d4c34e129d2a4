package eu.obsalin.transportlocator;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.webkit.WebView;
import android.widget.LinearLayout;

/**
 * A message that may be shown to the user in a dialog.
 */
public final class JourneyMessage implements ResumeCallback
{
	/**
	 * The columns read from the message history
	 */
	private static final String[] columns = new String[] { "MESSAGE_ID", "REPEAT" };

  /**
   * The ID of the message, which is the resource index or the purchase stage of the pass
   */
	String messageId;

	/**
	 * The type of message: text, res or uri
	 */
	String type;

	/**
	 * The message content
	 */
	String content;

	/**
	 * When to display this message: true, false or user.
   */
	String display;
	
	/**
	 * Creates a message.
	 * @param messageId The ID of the message, which is the resource index or the purchase stage of the pass
	 * @param type The type of message
	 * @param display When to display this message
	 */
	public JourneyMessage(String messageId, String type, String display)
	{
		this.messageId = messageId;
		this.type = type;
		this.content = null;
		this.display = display;
	}
	
  /**
   * Figures out if this message should be shown to the user.
   * @return A Boolean flagto set to true if the message is to be shown
   */
	public final boolean shouldShow(Context context)
	{
		// Messages marked "true" are always shown without touching the history.
		boolean show = true;
        // The database must be initialised before any history lookup.
        StopDatabase.open(context.getApplicationContext());
		if (! this.display.equals("true"))
		{
			show = false;
			
			// Look for message in history
	    try
	    {
	      Cursor messageCursor = StopDatabase.getMessage(JourneyMessage.columns,
	        this.messageId);
	      // Column 1 is REPEAT, following the order of the columns array.
	      if (messageCursor.moveToFirst() == true)
	      {
	      
	      	// Show only if the message repeats and may be shown
	      	if (messageCursor.getInt(1) != 0 && ! this.display.equals("false"))
	      	{
	      		show = true;
	      	}
	      }
	      else
	      {
	    
	      	// Add to DB as default and show
	          StopDatabase.addMessage(this.messageId,
	        this.display.equals("false") == false);
	          // The first time a non-"true" message is seen, it is shown even when display is
	          // "false".
	          show = true;
	      }
	      messageCursor.close();
	    }
	    catch (Exception e)
	    {
	      Log.d("TMUMessage", String.valueOf(e.getMessage()));
	      // Any failure while reading or writing the history falls back to showing the message.
	      show = true;
	    }
		}
		return show;
	}
	
  /**
   * Shows this journey message as an {@link AlertDialog}
   * @param context The current context
   */
	public final void show(Context context)
	{
	
		// Create dialog and view
	   
    AlertDialog.Builder promptBuilder = new AlertDialog.Builder(context).setTitle("Message").setCancelable(true);
    if (this.type.equals("text"))
    {
      // content starts null in the constructor, so it must be set before show for the text and uri
      // types.
      promptBuilder.setMessage(this.content);
    }
    else if (this.type.equals("res"))
    {
      // For the res type, the messageId is the id of the string resource that holds the text.
      promptBuilder.setMessage(Integer.parseInt(this.messageId));
    }
    else if (this.type.equals("uri"))
    {

      // Create the content layout
      WebView messageView = new WebView(context);
      // For the uri type, content is loaded as a web page in the dialog body.
      messageView.loadUrl(this.content);
      LinearLayout.LayoutParams lp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      promptBuilder.setView(messageView);
    }

    // Messages 1 to 3 offer the purchase options
    if (this.messageId.equals("1") || this.messageId.equals("2") || this.messageId.equals("3") )
    {
      promptBuilder.setPositiveButton("Purchase options", new PurchaseListener(this, context));
      // Using the neutral slot keeps the negative slot free for "Never show again".
      promptBuilder.setNeutralButton("Cancel", new CancelListener(this));
    }
    else
    {
      promptBuilder.setPositiveButton("OK", new OkListener(this));
    }
      
    // Only messages marked "user" offer the opt-out button.
    if (this.display.equals("user"))
    {
      promptBuilder.setNegativeButton("Never show again", new NeverShowListener(this, context));
    }
    
    promptBuilder.show();
	}
}
