package eu.taldenex.androidfragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Fragment that adds one menu item to start and stop saving to a file. Subclasses say whether a
 * recording runs and do the starting and stopping.
 */
public abstract class WriteFileMenuFragment extends Fragment {

	private static final int MENU_SAVE = 1;

	protected Activity activity; // the activity this fragment is attached to

	protected abstract boolean isWritting();

	protected abstract void startSaving();

	protected abstract void stopSaving();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, "Start saving")
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(MENU_SAVE).setTitle(isWritting() ? "Stop saving" : "Start saving");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != MENU_SAVE) {
			return super.onOptionsItemSelected(item);
		}
		if (isWritting()) {
			stopSaving();
		} else {
			startSaving();
		}
		activity.invalidateOptionsMenu();
		return true;
	}
}
