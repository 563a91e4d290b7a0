// Stands in for the valvadex agent: its log sink settings, read from Configure and again when they change.
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class ConfLogSink {
	public static boolean logsink_enabled;
	public static boolean logsink_limit_content_enabled;
	public static int logsink_limit_content_length;
	public static boolean logsink_trace_enabled;
	public static boolean logsink_trace_txid_enabled;
	public static boolean logsink_trace_mtid_enabled;
	public static boolean logsink_trace_custid_enabled;
	public static boolean logsink_trace_login_enabled;
	public static boolean logsink_trace_httphost_enabled;

	static {
		config();
		ConfObserver.add("ConfLogSink", new Runnable() {
			public void run() {
				config();
			}
		});
	}

	private static void config() {
		Configure conf = Configure.getInstance();
		logsink_enabled = conf.getBoolean("logsink_enabled", false);
		logsink_limit_content_enabled = conf.getBoolean("logsink_limit_content_enabled", true);
		logsink_limit_content_length = conf.getInt("logsink_limit_content_length", 10000);
		logsink_trace_enabled = conf.getBoolean("logsink_trace_enabled", true);
		logsink_trace_txid_enabled = conf.getBoolean("logsink_trace_txid_enabled", true);
		logsink_trace_mtid_enabled = conf.getBoolean("logsink_trace_mtid_enabled", true);
		logsink_trace_custid_enabled = conf.getBoolean("logsink_trace_custid_enabled", false);
		logsink_trace_login_enabled = conf.getBoolean("logsink_trace_login_enabled", false);
		logsink_trace_httphost_enabled = conf.getBoolean("logsink_trace_httphost_enabled", false);
	}
}
