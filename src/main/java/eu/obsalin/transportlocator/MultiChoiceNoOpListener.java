/*
 * Accepts check changes from a multi-choice dialog and ignores them, while keeping the departures
 * viewer it was created with.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;

final class MultiChoiceNoOpListener implements DialogInterface.OnMultiChoiceClickListener
{

	MultiChoiceNoOpListener(
			final DeparturesListViewer dlv)
	{
		viewer = dlv;
	}
	
	@Override
	public final void onClick(
			final DialogInterface dialog,
			final int which,
			final boolean isChecked)
	{}
	
	final DeparturesListViewer viewer;

}
