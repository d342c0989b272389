// Stand-in for the B4A Threading library (not served by any registry): runs a module's sub on a new thread.
package anywheresoftware.b4a.agraham.threading;

import anywheresoftware.b4a.BA;

public class Threading {
	private BA ba;
	private String name = "Thread";
	private int priority = Thread.NORM_PRIORITY;
	private Thread thread;

	public void Initialise(BA ba, String eventName) {
		this.ba = ba;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getMaxPriority() {
		return Thread.MAX_PRIORITY;
	}

	/** Runs the BA's module's sub with args on a new thread (a target other than null is not used here). */
	public void Start(Object target, String sub, Object[] args) {
		thread = new Thread(() -> ba.raiseEvent(this, sub, args), name);
		thread.setPriority(priority);
		thread.start();
	}

	/** True while the thread last started has not ended. */
	public boolean getRunning() {
		return thread != null && thread.isAlive();
	}
}
