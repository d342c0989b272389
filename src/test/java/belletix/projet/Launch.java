package belletix.projet;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the app in Robolectric, its host here, playing the device's part and no more:
 * mvn -q test -Dtest=Launch -Dsdcard=example/sdcard -Dseconds=20
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void run() throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("sdcard", "example/sdcard")).toAbsolutePath());
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(main.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		play(null, 1000L * Long.getLong("seconds", 20), () -> false);
		for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications())
			System.out.println("notification " + n.getId() + ": " + n.getNotification().extras.getString(Notification.EXTRA_TITLE)
					+ " / " + n.getNotification().extras.getString(Notification.EXTRA_TEXT));
	}

	/**
	 * The device for at most ms, or until done: fires the alarms that are due, hands each service start to msg
	 * through one ServiceController, and moves the main looper on in step with real time.
	 */
	static ServiceController<msg> play(ServiceController<msg> service, long ms, BooleanSupplier done) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		for (long now = System.currentTimeMillis(), end = now + ms; now < end && !done.getAsBoolean();) {
			// The alarm clock: Robolectric's auto-schedule would read RTC times as elapsed time.
			for (ScheduledAlarm a; (a = alarms.peekNextScheduledAlarm()) != null && a.triggerAtTime <= now;)
				alarms.fireAlarm(a);
			for (Intent in; (in = shadowOf(app).getNextStartedService()) != null;)
				service = (service == null ? Robolectric.buildService(msg.class, in).create() : service.withIntent(in)).startCommand(0, 1);
			Thread.sleep(50);
			long t = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t - now));
			now = t;
		}
		return service;
	}
}
