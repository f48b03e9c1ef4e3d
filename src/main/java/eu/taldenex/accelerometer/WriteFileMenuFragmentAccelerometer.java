/*
 * Starts, stops and binds to the service that records accelerometer samples, and passes the user's
 * recording settings to it. startSaving sends the stored settings as intent extras, starts the
 * service and then binds, so that later setter calls also reach the running service through
 * mService. stopSaving stops the service and unbinds. The fragment binds again in onCreateView
 * when the service is still running, and unbinds in onDestroyView.
 */
package eu.taldenex.accelerometer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.taldenex.androidfragments.WriteFileMenuFragment;

public class WriteFileMenuFragmentAccelerometer extends WriteFileMenuFragment {
	
	/**
	 * Holds the return value of bindService, so it is true before onServiceConnected has run;
	 * mService stays null until that callback arrives.
	 */
	private boolean mBound; // info, if the service is bound. 
	private WriteFileService mService; // Reference to the (bound) service
	
	// "holding" of the values as we have to create (bind-service) on each onCreateView call
	private Integer iconNumber;
	/**
	 * These are boxed types so that null means never set; startSaving then adds no extra and the
	 * service falls back to its own defaults.
	 */
	private Integer accSensorDelay;
	private Integer sensorDstUnits;
	private Boolean removeGravity;

	
	@Override
	protected boolean isWritting() {
		// The check goes through the system's list of running services, so it also sees a service
		// that another instance of this fragment started.
		return WriteFileService.isRunning(getActivity());
	}

	@Override
	protected void startSaving() {
		// The extra keys must match the ones WriteFileService.onStartCommand reads; a missing key
		// gives the FASTEST delay, units 0, no gravity removal and the save icon.
		Intent i = new Intent(activity, WriteFileService.class);
		if (iconNumber != null) i.putExtra("iconNumber", iconNumber);
		if (accSensorDelay != null) i.putExtra("accSensorDelay", accSensorDelay);
		if (removeGravity != null) i.putExtra("removeGravity", removeGravity);
		if (sensorDstUnits != null) i.putExtra("sensorDstUnits", sensorDstUnits);
		// The service is started before it is bound, so it keeps running after this fragment
		// unbinds; a service created only by BIND_AUTO_CREATE would end with the binding.
		activity.startService(i);
		bindToService();
	}

	@Override
	protected void stopSaving() {
		Intent i = new Intent(activity, WriteFileService.class);
		activity.stopService(i);
		activity.unbindService(mConnection);
		// After this, the setters only store their values until the next startSaving.
		mService = null;
		mBound = false;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	if (isWritting()) {
    		// A recreated view reconnects to a recording that is still running, so that setting
    		// changes are applied to it live again.
    		bindToService();
    	}
               
        return null;
    }
    
	public void setIconNumber(int iconNumber) {
		this.iconNumber = iconNumber;
	}

	public void setAccSensorDelay(int accSensorDelay) {
		// The value is kept for the next start and, while bound, is sent at once; the service
		// re-registers its listener only when the delay differs.
		this.accSensorDelay = accSensorDelay;
		if (mService != null) {
			mService.setServiceDelay(accSensorDelay);
		}
	}

	public void setAccSensorRemoveGravity(boolean removeGravity) {
		this.removeGravity = removeGravity;
		if (mService != null) {
			mService.setFiltering(removeGravity);
		}
	}

	private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            WriteFileService.WriteFileServiceBinder binder = (WriteFileService.WriteFileServiceBinder) service;
            // This callback arrives asynchronously after bindService, so setter calls made before
            // it only store their values.
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only mBound is cleared here; because mService stays non-null, onDestroyView still
            // calls unbindService.
            mBound = false;
        }
    };

	private void bindToService() {
		Intent intent = new Intent(activity, WriteFileService.class);
        mBound = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onDestroyView() {
		// Unbind also while the connection is still to come: mBound is set by bindService.
		if (mBound || mService != null) {
			getActivity().unbindService(mConnection);
			mService = null;
			mBound = false;
		}
		super.onDestroyView();
	}

	public void setAccSensorUnits(int units) {
		// As with the other setters, the value is stored for the next start and sent to the
		// service only while it is bound.
		sensorDstUnits = units;
		if (mService != null) {
			mService.setUnits(units);
		}		
	}
}
