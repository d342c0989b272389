// Stand-in for the B4A runtime's service helper (not served by any registry).
package anywheresoftware.b4a.objects;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;

public class ServiceHelper {
	private final Service service;

	/** Process-wide setup of services: this stand-in has none to do. */
	public static void init() {
	}

	public ServiceHelper(Service service) {
		this.service = service;
	}

	/** Takes the service out of the foreground and removes notification id. */
	public void StopForeground(int id) {
		service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
		((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}
}
