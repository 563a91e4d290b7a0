// Stands in for the valvadex agent: its own log, here standard error.
package valvadex.agent;

public class Logger {
	public static void println(String id, Throwable t) {
		System.err.println("[" + id + "] " + t);
		t.printStackTrace();
	}
}
