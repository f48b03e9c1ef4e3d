/*
 * Tests drive recording from MainActivity's menu under Robolectric, with the test acting as the
 * system: setUp adds a fake accelerometer and routes binding to the service controller's binder,
 * and startFromMenu creates and starts WriteFileService with the intent the menu sent and lists it
 * as running. Each test then sends sensor events or changes the fragment's settings and checks the
 * lines in the single file of the recording folder, the toasts and the registered listeners.
 */
package eu.taldenex.accelerometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import eu.taldenex.androidfragments.utils.TextFileToWrite;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs run from MainActivity and its menu. Robolectric is the host: the test plays the
 * system's part of creating, binding, listing and destroying WriteFileService.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new test instance per test, so each test gets a fresh service, and setUp binds
	 * the fragment to this same instance that startFromMenu later starts.
	 */
	private final ServiceController<WriteFileService> service = Robolectric.buildService(WriteFileService.class);
	private ShadowSensorManager sensors;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WriteFileMenuFragmentAccelerometer fragment;

	@Before
	public void setUp() {
		sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		// The accelerometer must be added before launch, because sample picks the first
		// accelerometer in the sensor list.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, WriteFileService.class), service.get().onBind(null));
	}

	private void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		findFragment();
	}

	private void findFragment() {
		activity = controller.get();
		// Index 0 is the menu fragment, which MainActivity adds once and which a recreated
		// activity gets back from saved state.
		fragment = (WriteFileMenuFragmentAccelerometer) activity.getSupportFragmentManager().getFragments().get(0);
	}

	private MenuItem saveItem() {
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Preparing the panel makes the fragment set the title from isWritting; without it the
		// item would keep the title it was created with.
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu.getItem(0);
	}

	/** Chooses "Start saving", then runs the service as the system would with the started intent. */
	private Intent startFromMenu() {
		assertEquals("Start saving", saveItem().getTitle().toString());
		shadowOf(activity).clickMenuItem(saveItem().getItemId());
		// Clicking only records the start request, so the test creates the service and delivers
		// the command itself.
		Intent started = shadowOf(app).getNextStartedService();
		service.withIntent(started).create().startCommand(0, 1);
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, WriteFileService.class);
		// Listing the service as running lets code that asks ActivityManager for running services
		// find it; the looper is then idled so posted work runs before the asserts.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
		shadowOf(Looper.getMainLooper()).idle();
		return started;
	}

	private File recordingDir() {
		// Same folder name the last test passes to TextFileToWrite.
		return new File(app.getExternalFilesDir(null), "accelerometerDir");
	}

	private List<String> lines() throws Exception {
		File[] files = recordingDir().listFiles();
		// Each test must leave exactly one recording file, or this fails before any line is read.
		assertEquals(1, files.length);
		return Files.readAllLines(files[0].toPath());
	}

	private String lastLine() throws Exception {
		List<String> lines = lines();
		return lines.get(lines.size() - 1);
	}

	private void sample(float x, float y, float z, long timestampNs) {
		// The event reaches every listener registered with the shadow manager before this returns.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0))
				.setValues(new float[] {x, y, z}).setTimestamp(timestampNs).build());
	}

	@Test
	public void startSavingPassesTheSettingsAndStartsTheForegroundRecording() throws Exception {
		launch();
		fragment.setIconNumber(android.R.drawable.ic_media_play);
		fragment.setAccSensorDelay(SensorManager.SENSOR_DELAY_GAME);
		fragment.setAccSensorRemoveGravity(true);
		fragment.setAccSensorUnits(2);

		Intent started = startFromMenu();

		assertEquals(WriteFileService.class.getName(), started.getComponent().getClassName());
		assertEquals(SensorManager.SENSOR_DELAY_GAME, started.getIntExtra("accSensorDelay", -1));
		assertTrue(started.getBooleanExtra("removeGravity", false));
		assertEquals(2, started.getIntExtra("sensorDstUnits", -1));
		List<String> lines = lines();
		assertEquals("# Accelerometer Data File", lines.get(0));
		// The units line reads "not set yet!" here for units 2, and in
		// unitsChangeIsLoggedWhileRecording for units 1.
		assertEquals(List.of("# sensor speed set to:GAME", "# units changed to  not set yet!", "# gravity  filtered out"),
				lines.subList(lines.size() - 3, lines.size()));
		assertEquals(1, sensors.getListeners().size());
		assertEquals("File save started", ShadowToast.getTextOfLatestToast());
		Notification n = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("Accelerometer", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(android.R.drawable.ic_media_play, n.getSmallIcon().getResId());
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("Stop saving", saveItem().getTitle().toString());
	}

	@Test
	public void startSavingReportsAFileThatCannotBeMadeAndStops() throws Exception {
		// With a file in the folder's place, the folder cannot be made and opening the writer
		// inside it throws.
		assertTrue(recordingDir().createNewFile()); // a file where the folder should be
		launch();
		startFromMenu();

		assertEquals("File save failed", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertTrue(sensors.getListeners().isEmpty());
		// The fragment is still bound to a service with no file, so this setter must not throw.
		fragment.setAccSensorDelay(SensorManager.SENSOR_DELAY_NORMAL); // still bound: nothing to write to
		service.destroy();
	}

	@Test
	public void samplesAndAccuracyChangesAreAppended() throws Exception {
		launch();
		startFromMenu();
		assertEquals("# gravity NOT filtered out", lastLine());

		// Values are expected truncated, not rounded, to three decimals: 9.80665 gives 9.806 and
		// -0.0019 gives -0.001.
		sample(1.23456f, -0.0019f, 9.80665f, 1_000_000_000L);
		sample(0f, 0f, 0f, 1_019_600_000L);
		sample(0f, 0f, 0f, 1_039_200_000L);
		SensorEventListener listener = sensors.getListeners().get(0);
		listener.onAccuracyChanged(null, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		listener.onAccuracyChanged(null, SensorManager.SENSOR_STATUS_UNRELIABLE);

		List<String> lines = lines();
		// The fourth column matches timestamps cut to whole milliseconds and then differenced:
		// 1000, 1019 and 1039 ms give 0, 19 and 20, where differencing raw nanoseconds would give
		// 19.6 ms twice; UNRELIABLE is expected as "unknown".
		assertEquals(List.of("1.234 -0.001 9.806 0", "0.0 0.0 0.0 19", "0.0 0.0 0.0 20", "# Accuracy: HIGH", "# Accuracy: unknown"),
				lines.subList(lines.size() - 5, lines.size()));
	}

	@Test
	public void stopSavingStopsTheServiceWhichCompletesTheFile() throws Exception {
		launch();
		startFromMenu();

		// The item now reads "Stop saving", so this click takes the stop branch.
		shadowOf(activity).clickMenuItem(saveItem().getItemId());

		assertEquals(WriteFileService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		// Robolectric does not destroy the service on its own; destroying it is what writes the
		// completion line and shows the file path.
		service.destroy(); // the system destroys the stopped, unbound service
		assertTrue(sensors.getListeners().isEmpty());
		assertTrue(lastLine().startsWith("# Completed @"));
		File file = recordingDir().listFiles()[0];
		assertEquals(file.getPath(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sampleRateChangeReRegistersWhileRecording() throws Exception {
		launch();
		startFromMenu();

		fragment.setAccSensorDelay(SensorManager.SENSOR_DELAY_NORMAL);
		assertEquals("# sensor speed set to:NORMAL", lastLine());
		// Changing the rate re-registers rather than adding a listener, so exactly one remains.
		assertEquals(1, sensors.getListeners().size());

		int count = lines().size();
		// Setting the rate already in use must write no line.
		fragment.setAccSensorDelay(SensorManager.SENSOR_DELAY_NORMAL); // same rate: nothing to do
		assertEquals(count, lines().size());
	}

	@Test
	public void gravityRemovalSwitchesWhileRecording() throws Exception {
		launch();
		startFromMenu();
		long t = 1;
		// Forty samples let a low-pass gravity estimate settle before filtering is switched on.
		for (int i = 0; i < 40; i++) {
			sample(0f, 0f, 9.81f, t++);
		}
		assertTrue(lastLine().startsWith("0.0 0.0 9.81 "));

		fragment.setAccSensorRemoveGravity(true);
		assertEquals("# gravity  filtered out", lastLine());
		sample(0f, 0f, 9.81f, t++);

		String[] values = lastLine().split(" ");
		for (int axis = 0; axis < 3; axis++) {
			// With the factor 0.8 of ValueFilter3, 41 samples of 9.81 leave a residual near 9.81 ×
			// 0.8^41 ≈ 0.001, inside the 0.01 tolerance.
			assertEquals(0f, Float.parseFloat(values[axis]), 0.01f);
		}
	}

	@Test
	public void unitsChangeIsLoggedWhileRecording() throws Exception {
		launch();
		startFromMenu();

		fragment.setAccSensorUnits(1);

		assertEquals("# units changed to  not set yet!", lastLine());
	}

	@Test
	public void recreatedActivityBindsAgainToTheRunningRecording() throws Exception {
		launch();
		startFromMenu();

		// Recreation restores the fragment from saved state; idling delivers the new binding
		// before the checks.
		controller.recreate();
		findFragment();
		shadowOf(Looper.getMainLooper()).idle();

		// One fragment proves MainActivity did not add a second menu on recreation.
		assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
		assertEquals("Stop saving", saveItem().getTitle().toString());
		fragment.setAccSensorRemoveGravity(true);
		// The rebound fragment still reaches the running recording, which logs the setting.
		assertEquals("# gravity  filtered out", lastLine());
	}

	@Test
	public void twoRecordingsGoToTwoFiles() throws Exception {
		TextFileToWrite first = new TextFileToWrite(app, "accelerometerDir");
		// Both files are opened within the same second, so the second gets the numbered suffix
		// instead of overwriting the first.
		TextFileToWrite second = new TextFileToWrite(app, "accelerometerDir");

		assertNotEquals(first.getWorkingFileName(), second.getWorkingFileName());
		assertEquals(2, recordingDir().listFiles().length);
	}
}
