// Stand-in for the B4A runtime's BA (not served by any registry): a module's link to Android and to its own subs.
package anywheresoftware.b4a;

import android.app.Service;
import android.content.Context;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * Collects a module's static methods whose names start with "_" and calls them by reflection on
 * the caller's thread. In this stub, the constructor keeps only the application context and the
 * class name, and ignores eventsTarget, parent and packageName.
 */
public class BA {
	@Retention(RetentionPolicy.RUNTIME) public @interface ShortName { String value(); }
	@Retention(RetentionPolicy.RUNTIME) public @interface Author { String value(); }
	@Retention(RetentionPolicy.RUNTIME) public @interface Version { float value(); }

	public static Context applicationContext;
	/** Sub name in lower case, without its leading "_", to the module's method. */
	public final HashMap<String, Method> htSubs = new HashMap<>();
	public Service service;
	public final String className;
	private boolean paused;
	private Exception lastException;

	public BA(Context context, Object eventsTarget, BA parent, String packageName, String className) {
		if (applicationContext == null && context != null)
			applicationContext = context.getApplicationContext();
		this.className = className;
	}

	public void loadHtSubs(Class<?> module) {
		for (Method m : module.getDeclaredMethods())
			if (Modifier.isStatic(m.getModifiers()) && m.getName().startsWith("_"))
				htSubs.put(m.getName().substring(1).toLowerCase(), m);
	}

	public void setActivityPaused(boolean value) {
		paused = value;
	}

	/** Calls the module's sub named event; null when it has none. */
	public Object raiseEvent(Object sender, String event, Object... params) {
		Method m = htSubs.get(event.toLowerCase());
		if (m == null)
			return null;
		try {
			return m.invoke(null, params);
		} catch (Exception e) {
			throw new RuntimeException(className + "." + event, e);
		}
	}

	public void setLastException(Exception e) {
		lastException = e;
		LogInfo(className + ": " + e);
	}

	public static void LogInfo(String text) {
		Log.i("B4A", text);
	}

	/** The object's public fields as name=value. */
	public static String TypeToString(Object o, boolean unused) {
		StringBuilder sb = new StringBuilder("[");
		for (java.lang.reflect.Field f : o.getClass().getFields()) {
			try {
				if (sb.length() > 1)
					sb.append(", ");
				Object v = f.get(o);
				sb.append(f.getName()).append('=').append(v instanceof Object[] ? java.util.Arrays.toString((Object[]) v) : v);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		return sb.append(']').toString();
	}

	public static String ObjectToString(Object o) {
		return String.valueOf(o);
	}

	public static String NumberToString(int n) {
		return Integer.toString(n);
	}

	public static boolean ObjectToBoolean(Object o) {
		return o instanceof Boolean ? (Boolean) o : Boolean.parseBoolean(String.valueOf(o));
	}
}
