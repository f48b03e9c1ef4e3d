/*
 * Records accelerometer samples to a text file as a foreground service, with a partial wake lock
 * held and a dedicated high-priority handler thread. onCreate acquires the lock, starts the
 * thread, looks up the sensor and writes a '#' header. onStartCommand reads the settings from the
 * intent, logs them, registers the listener on the handler and posts the ongoing notification.
 * Bound clients change the delay, filtering or units through public setters, and each change
 * appends a '#' line. onDestroy stops the callbacks and the thread before it closes the file with
 * a completion line.
 */
package eu.taldenex.accelerometer;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import eu.taldenex.androidfragments.utils.TextFileToWrite;
import eu.taldenex.androidfragments.utils.ValueFilter3;

import java.io.IOException;
import java.util.Date;

import jss.javad490.hoshdarzelzeleh.R;

public class WriteFileService extends Service {

	private TextFileToWrite file;
	private SensorManager sensorManager;
	private SensorEventListener listener;
	private Sensor sensor;
	private PowerManager.WakeLock cpuWakeLock;
	private HandlerThread handlerThread;
	private Looper serviceLooper;
	private Handler handler;
	private int accSensorDelay;
	private int sensorDstUnits;
	/**
	 * The filter is shared between the setters, which are called by clients or from
	 * onStartCommand, and the sensor callbacks, which run on the handler thread.
	 */
	private final ValueFilter3 filter = new ValueFilter3();
	private final IBinder binder = new WriteFileServiceBinder();
	/**
	 * Zero means that no reference timestamp has been taken yet; it is then set from the next
	 * sensor event.
	 */
	private long referenceTimeNs;

    /**
     * This is the binder type that onBind returns; clients cast the IBinder to it to obtain the
     * service instance.
     */
    public class WriteFileServiceBinder extends Binder {
    	public WriteFileService getService() {
            // Return this service instance so clients can call public methods
            return WriteFileService.this;
        }
    }
    
	@Override
	public IBinder onBind(final Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {

        final PowerManager pmanager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running while the screen is off, so that samples
        // keep arriving; it is released in onDestroy.
        cpuWakeLock = pmanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Accelerometer_WriteFileService");
        cpuWakeLock.acquire();
        
        // Sensor callbacks are delivered to this thread through the handler passed to
        // registerListener, which keeps them off the main thread.
        handlerThread = new HandlerThread("AccelerometerWriteFileServiceThreadHandler", Process.THREAD_PRIORITY_AUDIO);
        handlerThread.start();
        
        serviceLooper = handlerThread.getLooper();
		handler = new Handler(serviceLooper);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no accelerometer.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Any exception here is only printed, including the one a null sensor causes at the vendor
		// line; onStartCommand then finds file or sensor null and stops.
		try {
	        // create file
			file = new TextFileToWrite(WriteFileService.this,"accelerometerDir");
			file.writeln("# Accelerometer Data File");
			file.writeln("# Started @" + new Date());
			file.writeln("#");
			file.writeln("# PROVIDE APP CONFIGURATION !");
			file.writeln("#");
			file.writeln("# sensor Vendor: " + sensor.getVendor());
			file.writeln("# sensor Name: " + sensor.getName());
			file.writeln("# sensor Resolution: " + sensor.getResolution() + "m/sec^2; Max Range: " + sensor.getMaximumRange() + "; Min Delay: "+ sensor.getMinDelay() + " microseconds");
			file.writeln("# The sensor's attributes are the result hardware and the Android capabilities.");
			file.writeln("# It means that the Android may not utilize all features provided by the hardware.");
			file.writeln("#");
			file.writeln("# Some devices and Android versions save battery too much so the device may go to sleep.");
			file.writeln("# It just happens after couple of minutes from turning off the scree and it is easy to find it out.");
			file.writeln("#");
			file.writeln("# The following file provides the data from accelerometer in the m/s^2 format.");
			file.writeln("# The diff value is just a time delta between the samples");
			file.writeln("#");
			file.writeln("#");
			file.writeln("# data format:");
			file.writeln("# X Y Z diff(ms)");
			file.writeln("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the four SensorManager delay constants to names; any other value, such as a period in
	 * microseconds, is logged as UNKNOWN SPEED.
	 */
	private String getSensorDelay(int speed) {		
		String s;
		switch (speed) {
		case SensorManager.SENSOR_DELAY_FASTEST:
			s = "FASTEST";
			break;

		case SensorManager.SENSOR_DELAY_GAME:
			s = "GAME";
			break;
		case SensorManager.SENSOR_DELAY_UI:
			s = "UI";
			break;

		case SensorManager.SENSOR_DELAY_NORMAL:
			s = "NORMAL";
			break;
			
		default:
			s = "UNKNOWN SPEED";
			break;
		} 
		return s;
	}
	
	private void writeSensorDelay(int speed) {
		if (file == null) {
			return;
		}
		try {
			file.writeln("# sensor speed set to:" + getSensorDelay(speed));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void writeGravityFilterInfo(boolean filter) {
		if (file == null) {
			return;
		}
		try {
			// For example, true writes "# gravity  filtered out" (with an empty word) and false
			// writes "# gravity NOT filtered out".
			file.writeln(String.format("# gravity %s filtered out", (filter ? "" : "NOT")));
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId){
		// onCreate could not open the file or found no accelerometer: report it and stop.
		if (file == null || sensor == null) {
			Toast.makeText(this, "File save failed", Toast.LENGTH_LONG).show();
			stopSelf();
			return START_NOT_STICKY;
		}
		Toast.makeText(this, "File save started", Toast.LENGTH_LONG).show();
		final int defIconNumber = android.R.drawable.ic_menu_save;
		final int iconNumber = intent.getIntExtra("iconNumber", defIconNumber);
		// The configuration lines are written after the header from onCreate, so the file records
		// the settings that were in effect.
		this.accSensorDelay = intent.getIntExtra("accSensorDelay", SensorManager.SENSOR_DELAY_FASTEST);
		writeSensorDelay(accSensorDelay);
		
		this.sensorDstUnits = intent.getIntExtra("sensorDstUnits", 0);
		writeSensorUnitsInfo(this.sensorDstUnits);
		
		final boolean removeGravity = intent.getBooleanExtra("removeGravity", false);
		// setFiltering also writes its own '#' line, the same as a change made later by a client.
		setFiltering(removeGravity);
		
		listener = new SensorEventListener() {
			
			public void onSensorChanged(SensorEvent event) {
				try {
					// it may happen that Android lowers the service thread priority,
					// so it is set back here
					int tprio = Process.getThreadPriority(Process.myTid());
					
					if (tprio != Process.THREAD_PRIORITY_AUDIO) {
						Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
					}
					
					//helpers to filter the vlaues and reduce them to 3 digits after comma
					float[] vals = event.values;
					float[] values = filter.filter(vals[0], vals[1], vals[2]);
					// The cast truncates toward zero, keeping three decimals: 9.80665 becomes
					// 9806.65, then 9806, then 9.806; -0.0019 becomes -0.001.
					float x = ((int)(values[0] * 1000)) / 1000F;
					float y = ((int)(values[1] * 1000)) / 1000F;
					float z = ((int)(values[2] * 1000)) / 1000F;

					// The first event sets referenceTimeNs, so its diff is 0. If that timestamp is 0
					// it stays 0 and the diff column is left blank.
					if (referenceTimeNs == 0) {
						// we have to rely on sensor event timestamp. Also, assume, that the timestamp may not be avaolable so
						// the first sample is set with no time delay
						referenceTimeNs = event.timestamp;
					}
					// Integer division converts nanoseconds to whole milliseconds: with a
					// reference of 1,000,000,000 and a timestamp of 1,020,500,000, the diff is 20.
					long timeDiff = (event.timestamp - referenceTimeNs) / 1000 / 1000;
					
					// Each data line has the form "x y z diff", which matches the format given in
					// the header.
					file.writeln(x + " " + y + " " + z + " " + (referenceTimeNs == 0 ? " " : timeDiff));
					
					// Only whole milliseconds are added, so the remainder carries forward: the
					// reference becomes 1,020,000,000, and a next timestamp of 1,041,000,000 gives
					// 21 rather than 20.
					referenceTimeNs += timeDiff * 1000 * 1000; // time in nanoseconds, now increase the timediff to the next event

				} catch (IOException e) {
					// ignore as we are working on background thread
				}
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				String val;
				switch (accuracy) {
				case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
					val = "LOW";
					break;
				case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
					val = "MEDIUM";
					break;
				case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
					val = "HIGH";
					break;
				default:
					val = "unknown";
				}
				try {
					// Throwable is caught so that a failed accuracy line never escapes into the
					// sensor callback.
					file.writeln("# Accuracy: " + val);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};

		// Passing the handler makes both callbacks run on handlerThread at the requested delay.
		sensorManager.registerListener(listener, sensor, accSensorDelay, handler);
		
		NotificationCompat.Builder b =
				new NotificationCompat.Builder(this)
        .setSmallIcon(iconNumber)
        .setContentTitle(getString(R.string.app_name))
        .setContentText("Saving samples...")
        .setTicker("Start saving...");

        
        Intent notificationIntent = null;
		try {
			// The activity class is looked up by name; if it is not found, the exception is
			// printed and the intent stays null.
			notificationIntent = new Intent(this, Class.forName("eu.taldenex.accelerometer.MainActivity"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent and replaces its extras with those
        // of the new intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        b.setContentIntent(contentIntent);

        b.setOngoing(true);
		
		// start as a foreground service
		final int id = 1337;
		// Going foreground with an ongoing notification keeps the recording running in the
		// background; stopForeground(true) in onDestroy removes the notification.
		startForeground(id, b.build());
		
		// If the process is killed, the system restarts the service and delivers the last intent
		// again, so onStartCommand reads the same settings.
		return START_REDELIVER_INTENT;
	}


	/**
	 * Set new service delay
	 * @param newDelay
	 */
	public void setServiceDelay(int newDelay) {
		// The listener is unregistered before it is registered again, so it is never registered
		// twice; the '#' line between the two calls marks where the new rate begins in the file.
		if (newDelay != accSensorDelay) {
			accSensorDelay = newDelay;
			sensorManager.unregisterListener(listener);
			writeSensorDelay(accSensorDelay);
			sensorManager.registerListener(listener, sensor, accSensorDelay, handler);
		}
	}

	/**
	 * Set new value filtering algorithm
	 * @param removeGravity
	 */
	public void setFiltering(boolean removeGravity) {
		// The new filtering applies from the next sample the handler thread processes.
		this.filter.setFiltering(removeGravity);
		writeGravityFilterInfo(removeGravity);
	}

	public void setUnits(int units) {
		this.sensorDstUnits = units;
		writeSensorUnitsInfo(units);
	}

	private void writeSensorUnitsInfo(int units) {
		if (file == null) {
			return;
		}
		try {
			String uinfo = " not set yet!";
			file.writeln("# units changed to " + uinfo);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// Sensor callbacks stop and the thread quits, and a running callback is waited for, before
		// stopWriting closes the file, so no sample is written after the completion line.
		sensorManager.unregisterListener(listener);

		// quit stops the looper, and join waits until a callback that is still running has
		// finished.
		handlerThread.quit();
		try {
			handlerThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		stopForeground(true);
		// The wake lock is released only after sampling has stopped.
		cpuWakeLock.release();
		
		try {
			stopWriting();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
    public static boolean isRunning(Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list, and the services are matched by fully
        // qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (WriteFileService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

	private void stopWriting() throws IOException {
		if (file == null) {
			return;
		}
		file.writeln("");
		// The completion line is written before close, so it is the last line in the file.
		file.writeln("# Completed @" + new Date());
		file.close();
		String postfix = ".txt";
		// The file's own isZip flag decides the extension that is shown in the toast next to the
		// working file name.
		if (file.isZip()) {
			postfix = ".zip";
		}
		Toast.makeText(this, file.getWorkingFileName() + postfix, Toast.LENGTH_LONG).show();
	}

	private class ServiceBinder extends Binder {
		WriteFileService getService() {
            // Return this service instance so clients can call public methods
            return WriteFileService.this;
		}
	}

}
