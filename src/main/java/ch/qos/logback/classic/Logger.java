/*
 * Hooks Logback's callAppenders so that, once the original dispatch has run, each event becomes a
 * LineLog sent through LogTracer. It acts only when the log-sink switch and the console-tracing
 * option are both on, and it drops events from ignored logger names. The content is the possibly
 * truncated message, then the exception class and message, then a bounded number of stack lines.
 */
package ch.qos.logback.classic;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfLogSink;
import valvadex.logback1_2_8.WeaveConf;
import valvadex.logsink.LineLog;
import valvadex.logsink.fw.LogTracer;
import valvadex.util.HashUtil;

@Weaving
public class Logger {
	public void callAppenders(ILoggingEvent event) {
		OriginMethod.call();

		// OriginMethod.call() sits above these checks, so turning the feature off or returning
		// early never skips it.
		if (!ConfLogSink.logsink_enabled) return;
		if (!WeaveConf.trace_logback_console_enabled) return;
		if (event != null) {
			try {
				LineLog log = new LineLog();
				Map<String,String> tags = new HashMap<String, String>();
				Map<String,String> fields = new HashMap<String, String>();

				log.time = event.getTimeStamp();

				if (event.getLevel() != null)
					tags.put("level",event.getLevel().levelStr);

				if (event.getThreadName() != null) {
					fields.put("threadName", event.getThreadName());
				}
				if (event.getLoggerName() != null) {
					String loggerName = event.getLoggerName();
					// Logger names are compared by HashUtil hash, not by text; the _empty flag
					// skips the lookup when no ignore list is configured.
					if(!WeaveConf._empty_ignore_logback_logger_name_set && WeaveConf.ignore_logback_logger_name_set.contains(HashUtil.hash(loggerName))) {
						return;
					}
					fields.put("loggerName", event.getLoggerName());
				}
				StringBuilder sb = new StringBuilder();
				int orgLen = 0;
				if (event.getFormattedMessage()!=null) {
					orgLen = event.getFormattedMessage().length();
					String buff = null;
					// Example: with a limit of 1000 and a 1500-character message, the first 1000
					// characters plus " ...(truncated)" are kept and orgContentLength records
					// 1500.
					if (ConfLogSink.logsink_limit_content_enabled && orgLen > WeaveConf.trace_logback_limit_content_length) {
						buff = event.getFormattedMessage().substring(0, WeaveConf.trace_logback_limit_content_length) + " ...(truncated)";
						log.truncated = true;
						log.orgContentLength = orgLen;
					} else {
						buff = event.getFormattedMessage();
					}
					if (buff != null && buff.length() > 0) {
						sb.append(buff).append("\n");
					}
				}
				IThrowableProxy t = event.getThrowableProxy();
				if (t != null) {
					tags.put("exception", t.getClassName());
					sb.append(t.getClassName()).append(": ").append(t.getMessage()).append("\n");

					StackTraceElementProxy[] stack = t.getStackTraceElementProxyArray();
					if (WeaveConf.trace_logback_stack_depth > 0) {
						// With depth 50 and a 12-frame stack, 12 lines are written; a depth of 0
						// skips the loop.
						int lines = Math.min(WeaveConf.trace_logback_stack_depth, stack.length);
						for (int i = 0; i < lines; i++) {
							sb.append("\t").append(stack[i]);
							sb.append("\n");
						}
					}
				}
				log.content = sb.toString();
				log.category = "AppLog";
				log.fields.putStringMapAll(fields);
				log.tags.putStringMapAll(tags);
				LogTracer.addTraceTag(log);
				LogTracer.send(log);
			} catch (Throwable thr) {
				valvadex.agent.Logger.println(WeaveConf.weaving_plugin_title, thr);
			}
		}
	}
}
