// Stand-in for the B4A runtime's Notification object (not served by any registry): a real Android notification.
package anywheresoftware.b4a.objects;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

public class NotificationWrapper {
	private int icon;
	private boolean sound, vibrate, autoCancel;
	private String title = "", body = "";
	private PendingIntent contentIntent;

	public void Initialize() {
		sound = vibrate = true;
	}

	/** The drawable of that name in the app's resources. */
	public void setIcon(String name) {
		Context c = BA.applicationContext;
		icon = c.getResources().getIdentifier(name, "drawable", c.getPackageName());
	}

	public void setSound(boolean sound) {
		this.sound = sound;
	}

	public void setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
	}

	public void setAutoCancel(boolean autoCancel) {
		this.autoCancel = autoCancel;
	}

	/** Tapping the notification opens module, an activity or a service. */
	public void SetInfo(BA ba, String title, String body, Object module) throws ClassNotFoundException {
		Context c = BA.applicationContext;
		Class<?> cls = Common.module(module);
		Intent in = new Intent(c, cls);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		this.title = title;
		this.body = body;
		contentIntent = Activity.class.isAssignableFrom(cls) ? PendingIntent.getActivity(c, 0, in, flags)
				: PendingIntent.getService(c, 0, in, flags);
	}

	/** Posts it as notification id, on a channel that has its sound and vibration. */
	public void Notify(int id) {
		Context c = BA.applicationContext;
		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		String channelId = "b4a_" + (sound ? "s" : "") + (vibrate ? "v" : "");
		NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
		channel.enableVibration(vibrate);
		if (!sound)
			channel.setSound(null, null);
		nm.createNotificationChannel(channel);
		nm.notify(id, new Notification.Builder(c, channelId).setSmallIcon(icon).setContentTitle(title)
				.setContentText(body).setContentIntent(contentIntent).setAutoCancel(autoCancel).build());
	}
}
