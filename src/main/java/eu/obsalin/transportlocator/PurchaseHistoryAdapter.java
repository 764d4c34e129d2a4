/*
 * Shows the purchase history from a cursor, one row per purchase, with the product title, the
 * purchase date, a status and an expiry or count field. As bindView reads them, cursor column 1
 * holds the product id, 2 the purchase state, 3 the purchase time in milliseconds and 4 a stored
 * signature. The constructor shares the managed ad-free counter across the 50-pack rows up front,
 * so bindView only looks up the precomputed count by row position. A row whose stored signature
 * does not match the expected value shows INVALID and gets no date or count.
 */
package eu.obsalin.transportlocator;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import eu.obsalin.transportlocator.common.model.PurchaseState;

import java.util.Arrays;

final class PurchaseHistoryAdapter extends CursorAdapter {
  final Preferences preferences;
  private final LayoutInflater inflater;
  private String timezone;
  private int[] purchasedCounts;
  private Time time = new Time();
  private int layoutRes;

  public PurchaseHistoryAdapter(Preferences preferences, Context context, Cursor purchaseHistory) {
    super(context, purchaseHistory);
    timezone = time.timezone;
    this.preferences = preferences;
    inflater = LayoutInflater.from(context);
    layoutRes = R.layout.purchase_hist_item_layout;

    // spread the managed ad-free count over the 50-pack purchases, 50 per purchase at most
    int totalPurchasedManaged = Preferences.purchaseCounter.getCount();
    // Rows are filled in cursor order, and each 50-pack takes up to 50 from what is left of the
    // counter. With a counter of 120 and three such rows they get 50, 50 and 20, a fourth would
    // get 0, and other products stay at 0.
    purchasedCounts = new int[purchaseHistory.getCount()];
    // Rewinding to -1 makes the first moveToNext land on row 0, wherever the cursor was left.
    purchaseHistory.moveToPosition(-1);
    while (purchaseHistory.moveToNext()) {
      if ("50_ad_free_mgd".equals(purchaseHistory.getString(1))) {
        if (totalPurchasedManaged < 50) {
          purchasedCounts[purchaseHistory.getPosition()] = totalPurchasedManaged;
          totalPurchasedManaged = 0;
        } else {
          purchasedCounts[purchaseHistory.getPosition()] = 50;
          totalPurchasedManaged -= 50;
        }
      }
    }

  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    ProductOption option = (ProductOption) ProductIds.productIds.get(cursor.getString(1));
    ((TextView) view.findViewById(R.id.product_title)).setText(option.titleRes);

    TextView purchaseDateTextView = (TextView) view.findViewById(R.id.purchase_date);
    // get purchase date
    long purchaseDate = cursor.getLong(3);
    // time is one shared object reused for every date, so it is set afresh before each format.
    // timezone is the default zone captured when the adapter was built.
    time.set(purchaseDate);
    time.switchTimezone(timezone);
    purchaseDateTextView.setText("Purchased on " + time.format("%d/%m/%Y"));

    TextView expiryDateTextView = (TextView) view.findViewById(R.id.expiry_date);
    TextView purchaseStateTextView = (TextView) view.findViewById(R.id.product_status);

    // For the 12-month unmanaged product, the stored signature must decode to the same bytes as
    // the registration id. For every other product it must match Preferences.makeSignature over
    // the state, purchase time and registration id. Any exception while decoding leaves
    // isSignatureValid false, and the row then shows INVALID.
    String regId = Preferences.getRegistrationId();
    boolean isSignatureValid = false;
    try {
      byte[] tmpInput = StopDatabase.codec.decode(regId);
      if ("12_months_ad_free_unmgd".equals(cursor.getString(1))) {
        byte[] sig = StopDatabase.codec.decode(cursor.getString(4));
        isSignatureValid = Arrays.equals(sig, tmpInput);
      } else {
        String regSig = Preferences.makeSignature((int) cursor.getInt(2), cursor.getLong(3), regId);
        tmpInput = StopDatabase.codec.decode(regSig);
        // get signature
        byte[] sig = StopDatabase.codec.decode(cursor.getString(4));
        isSignatureValid = Arrays.equals(sig, tmpInput);
      }
    } catch (Exception e) {
      // do nothing
    }

    PurchaseState purchaseState = PurchaseState.fromInt(cursor.getInt(2));

    if (isSignatureValid) {
      if ("50_ad_free_mgd".equals(cursor.getString(1))) {
        purchaseStateTextView.setText("UNUSED");
        expiryDateTextView.setText("" + purchasedCounts[cursor.getPosition()]);
      } else {
        if (PurchaseState.PURCHASED == purchaseState || PurchaseState.CANCELED == purchaseState) {
          // Purchased and cancelled rows share one expiry from computeExpiry. A future expiry
          // shows ACTIVE UNTIL or CANCELLED according to the state, and a past one shows EXPIRED.
          long expiry = option.computeExpiry(purchaseDate);
          time.set(expiry);
          time.switchTimezone(timezone);
          if (expiry > System.currentTimeMillis()) {
            purchaseStateTextView.setText(
                PurchaseState.PURCHASED == purchaseState ? "ACTIVE UNTIL" : "CANCELLED");
          } else {
            purchaseStateTextView.setText("EXPIRED");
          }
          // When computeExpiry returns exactly this constant, dashes are shown in place of a date.
          expiryDateTextView
              .setText(expiry == 3162240000000l ? "--/--/--" : time.format("%d/%m/%Y"));
        } else {
          // Other states show their enum name. time still holds the purchase date set above, so
          // that date is what the expiry field shows.
          purchaseStateTextView.setText(purchaseState.name());
          expiryDateTextView.setText(time.format("%d/%m/%Y"));
        }
      }
    } else {
      purchaseStateTextView.setText("INVALID");
    }
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    // Every row uses the same layout, so newView only inflates it and bindView fills it in.
    return inflater.inflate(layoutRes, parent, false);
  }

}
