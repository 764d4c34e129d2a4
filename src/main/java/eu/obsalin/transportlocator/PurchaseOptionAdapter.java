/*
 * Lists the purchasable ProductOption items, inflating one row layout per item and filling in its
 * title, description and price. getView is overridden, so the text view id passed to ArrayAdapter
 * plays no part in binding.
 */
package eu.obsalin.transportlocator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

final class PurchaseOptionAdapter extends ArrayAdapter {
  private final LayoutInflater inflater;
  final Preferences preferences;

  public PurchaseOptionAdapter(Preferences pref, Context context, List options) {
    super(context, R.layout.purchase_option_layout, 0, options);

    preferences = pref;
    inflater = LayoutInflater.from(context);
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    View view;
    // A recycled row is reused as it is. All three text fields are set again below, so no stale
    // text carries over.
    if (convertView == null) {
      view = inflater.inflate(R.layout.purchase_option_layout, parent, false);
    } else {
      view = convertView;
    }

    ProductOption option = (ProductOption) getItem(position);
    ((TextView) view.findViewById(R.id.product_title)).setText(option.titleRes);
    ((TextView) view.findViewById(R.id.product_description)).setText(option.descriptionRes);
    ((TextView) view.findViewById(R.id.product_price)).setText(option.price);

    return view;
  }
}
