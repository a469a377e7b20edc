/*
 * Process-wide log fan-out: callers register LogListener instances, and each debug call passes the
 * message and an optional throwable to every listener in the order they were added. The single
 * instance is created on first use.
 */
package by.peltelin.crypto.conscrypt;

/**
 * Лог
 * 
 */
public final class AvProviderLog {

	private static AvProviderLog instance;

	public static AvProviderLog getInstance() {
		if (instance == null) {
			instance = new AvProviderLog();
		}
		return instance;
	}

	private AvProviderLog() {
	}

	public static interface LogListener {
		void onLog(String message, Throwable t);
	}

	private LogListener[] logList = null;

	public synchronized void addListener(LogListener l) {
		// Copy-on-write: a new array one slot longer replaces the old one, so an array a debug
		// loop already holds is never changed.
		LogListener ll[] = increase(logList);
		ll[ll.length - 1] = l;
		logList = ll;
	}

	public synchronized void debug(String message, Throwable t) {
		LogListener[] logList = this.logList;
		// Before any listener has been added, messages are dropped.
		if (logList == null)
			return;
		for (LogListener l : logList) {
			l.onLog(message, t);
		}
	}

	public void debug(String message) {
		debug(message, null);
	}

	private LogListener[] increase(LogListener[] list) {
		if (list == null) {
			return new LogListener[1];
		}
		LogListener[] t = new LogListener[list.length + 1];
		for (int i = 0; i < list.length; i++) {
			t[i] = list[i];
		}
		return t;
	}

}
