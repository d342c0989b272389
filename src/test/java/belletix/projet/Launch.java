package belletix.projet;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.nio.file.Paths;
import java.time.Duration;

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
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ServiceController<msg> service = null;
		long start = System.currentTimeMillis(), now = start, end = start + 1000L * Long.getLong("seconds", 20);
		while (now < end) {
			// The device's alarm clock: Robolectric's auto-schedule would read RTC times as elapsed time.
			for (ScheduledAlarm a; (a = alarms.peekNextScheduledAlarm()) != null && a.triggerAtTime <= now;)
				alarms.fireAlarm(a);
			for (Intent in; (in = shadowOf(app).getNextStartedService()) != null;) {
				if (service == null)
					service = Robolectric.buildService(msg.class, in).create();
				service.withIntent(in).startCommand(0, 1);
			}
			Thread.sleep(50);
			long t = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t - now));
			now = t;
		}
		for (StatusBarNotification n : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications())
			System.out.println("notification " + n.getId() + ": " + n.getNotification().extras.getString(Notification.EXTRA_TITLE)
					+ " / " + n.getNotification().extras.getString(Notification.EXTRA_TEXT));
	}
}
