/*
 * Holds the logback plugin's settings as static fields that are read on each logged event. They
 * are loaded from Configure when the class is initialized and reloaded whenever ConfObserver
 * signals a configuration change. Name lists are stored as sets of HashUtil hashes, each paired
 * with an _empty flag that lets callers skip the lookup when the list is not configured.
 */
package valvadex.logback1_2_8;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfLogSink;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.StringUtil;

public class WeaveConf {
	static public String weaving_plugin_title = "weaving@logback-1.2.8";

	/**
	 * Field initializers are only defaults until config() runs from the static block below.
	 */
	public static int trace_logback_stack_depth = 50;
	public static int trace_logback_limit_content_length = 1000 * 1000;
	public static boolean trace_logback_console_enabled = false;
	public static boolean trace_logback_appender_enabled = true;
	public static IntSet trace_logback_appender_set = new IntSet();
	public static IntSet ignore_logback_appender_set = new IntSet();
	public static IntSet ignore_logback_logger_name_set = new IntSet();

	public static boolean _empty_ignore_logback_appender_set = false;
	public static boolean _empty_ignore_logback_logger_name_set = false;

	public static boolean _has_trace_logback_appender_set = false;
	public static boolean _empty_trace_logback_appender_set = false;

	public static boolean trace_logback_original_enabled = true;

	static {
		// Loads once at class initialization and registers the same loader as a change listener,
		// so updated values replace these fields at runtime.
		config();
		ConfObserver.add(weaving_plugin_title, new Runnable() {
			public void run() {
				config();
			}
		});
	}



	protected  static void config() {
		Configure conf = Configure.getInstance();

		WeaveConf.trace_logback_stack_depth = conf.getInt("trace_logback_stack_depth", 50);
		// Negative depths are clamped to 0, which disables stack lines in both Logger and
		// PatternLayoutBase.
		if (WeaveConf.trace_logback_stack_depth <= 0) {
			WeaveConf.trace_logback_stack_depth = 0;
		}

		WeaveConf.trace_logback_console_enabled = conf.getBoolean("trace_logback_console_enabled", false);
		WeaveConf.trace_logback_appender_enabled = conf.getBoolean("trace_logback_appender_enabled", true);

		// Defaults to the log sink's global content limit, so the one-million field initializer is
		// replaced on the first load.
		WeaveConf.trace_logback_limit_content_length = conf.getInt("trace_logback_limit_content_length", ConfLogSink.logsink_limit_content_length);


		// When a list key is empty, the previous set is left in place, but the _empty flag makes
		// callers ignore it.
		WeaveConf._empty_ignore_logback_appender_set = StringUtil.isEmpty(conf.getValue("ignore_logback_appender_set", ""));
		if (!WeaveConf._empty_ignore_logback_appender_set) {
			WeaveConf.ignore_logback_appender_set = toHashSet("ignore_logback_appender_set", conf, ",");
		}

		WeaveConf._empty_trace_logback_appender_set = StringUtil.isEmpty(conf.getValue("trace_logback_appender_set", ""));
		if (!WeaveConf._empty_trace_logback_appender_set) {
			WeaveConf.trace_logback_appender_set = toHashSet("trace_logback_appender_set", conf, ",");
		}

		WeaveConf._empty_ignore_logback_logger_name_set = StringUtil.isEmpty(conf.getValue("ignore_logback_logger_name_set", ""));
		if (!WeaveConf._empty_ignore_logback_logger_name_set) {
			WeaveConf.ignore_logback_logger_name_set = toHashSet("ignore_logback_logger_name_set", conf, ",");
		}


		WeaveConf.trace_logback_original_enabled = conf.getBoolean("trace_logback_original_enabled", true);
	}




	/**
	 * Splits the configured value on the separator, trims each token, skips blank ones and stores
	 * the hashes; a token that throws is dropped. For "A, B" split on ",", the hashes of "A" and
	 * "B" are stored.
	 */
	private static IntSet toHashSet(String key, Configure conf, String split) {
		IntSet out = new IntSet();
		String[] values = StringUtil.tokenizer(conf.getValue(key), split);
		if (values != null) {
			for (String v : values) {
				try {
					v = StringUtil.trimToEmpty(v);
					if (v.length() > 0) {
						out.put(HashUtil.hash(v));
					}
				} catch (Exception e) {
				}
			}
		}
		return out;
	}

}
