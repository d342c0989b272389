// Stand-in for the B4A runtime's Timer (not served by any registry): raises <eventName>_tick on the main thread.
package anywheresoftware.b4a.objects;

import android.os.Handler;
import android.os.Looper;

import anywheresoftware.b4a.BA;

public class Timer implements Runnable {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BA ba;
	private String event;
	private volatile long interval;
	private volatile boolean enabled;

	public void Initialize(BA ba, String eventName, long interval) {
		this.ba = ba;
		this.event = eventName + "_tick";
		this.interval = interval;
	}

	/** Safe from any thread: the count starts again with the new interval. */
	public void setInterval(long interval) {
		this.interval = interval;
		setEnabled(enabled);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		handler.removeCallbacks(this);
		if (enabled)
			handler.postDelayed(this, interval);
	}

	@Override
	public void run() {
		if (!enabled)
			return;
		handler.postDelayed(this, interval);
		ba.raiseEvent(this, event);
	}
}
