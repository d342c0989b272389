// Stand-in for the B4A runtime's keywords (not served by any registry), with the members that the project calls.
package anywheresoftware.b4a.keywords;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import anywheresoftware.b4a.BA;

import java.text.SimpleDateFormat;

public class Common {
	public static final boolean True = true;
	public static final boolean False = false;
	public static final Object Null = null;
	public static final anywheresoftware.b4a.objects.streams.File File = new anywheresoftware.b4a.objects.streams.File();

	public static void Log(String text) {
		Log.i("B4A", text);
	}

	public static boolean IsNumber(String text) {
		try {
			Double.parseDouble(text);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public static double Power(double base, double exponent) {
		return Math.pow(base, exponent);
	}

	public static class Bit {
		/** Parses up to 32 bits, so "FFFFFFFF" in base 16 is -1. */
		public static int ParseInt(String value, int radix) {
			return (int) Long.parseLong(value, radix);
		}

		public static int And(int a, int b) {
			return a & b;
		}
	}

	public static class DateTime {
		public static long getNow() {
			return System.currentTimeMillis();
		}

		public static String Time(long ticks) {
			return new SimpleDateFormat("HH:mm:ss").format(ticks);
		}

		public static String Date(long ticks) {
			return new SimpleDateFormat("MM/dd/yyyy").format(ticks);
		}
	}

	/** A module given by name is the class of that name, in lower case, in the app's package. */
	public static Class<?> module(Object component) throws ClassNotFoundException {
		if (component instanceof Class)
			return (Class<?>) component;
		return Class.forName(BA.applicationContext.getPackageName() + "." + component.toString().toLowerCase());
	}

	public static void StartService(BA ba, Object service) throws ClassNotFoundException {
		BA.applicationContext.startService(new Intent(BA.applicationContext, module(service)));
	}

	/** Starts the service at time (ms since 1970) through an alarm, waking the device when duringSleep. */
	public static void StartServiceAt(BA ba, Object service, long time, boolean duringSleep) throws ClassNotFoundException {
		Context c = BA.applicationContext;
		PendingIntent pi = PendingIntent.getService(c, 1, new Intent(c, module(service)),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) c.getSystemService(Context.ALARM_SERVICE))
				.set(duringSleep ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, time, pi);
	}

	/** Calls the sub of that module. */
	public static Object CallSubNew(BA ba, Object component, String sub) throws Exception {
		return module(component).getMethod("_" + sub.toLowerCase()).invoke(null);
	}
}
