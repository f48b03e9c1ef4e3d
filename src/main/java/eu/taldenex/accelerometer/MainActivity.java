package eu.taldenex.accelerometer;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Launcher activity; its only content is the menu of WriteFileMenuFragmentAccelerometer.
 */
public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity gets the fragment back from the saved state.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(new WriteFileMenuFragmentAccelerometer(), "writeFileMenu").commit();
		}
	}
}
