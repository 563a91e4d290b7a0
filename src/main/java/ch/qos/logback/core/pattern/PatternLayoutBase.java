/*
 * Hooks the pattern layout's formatting loop: the original formatted string is produced and
 * returned unchanged, and as a side effect a LineLog copy is sent through LogTracer. The appender
 * name, carried down from OutputStreamAppender through LayoutWrappingEncoder, selects which
 * appenders are shipped. Logger-name ignore rules, truncation and stack depth come from WeaveConf,
 * and the trace context stored on the LoggingEvent supplies the transaction and user tags.
 */
package ch.qos.logback.core.pattern;

import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.core.LayoutBase;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.trace.TraceContext;
import valvadex.logback1_2_8.WeaveConf;
import valvadex.logsink.LineLog;
import valvadex.logsink.fw.LogTracer;
import valvadex.util.HashUtil;

@Weaving
public abstract class PatternLayoutBase<E> extends LayoutBase<E> {

    protected String writeLoopOnConverters(E event) {
        // The original formatting runs first, so every early return below still yields the real
        // layout output.
        String original = (String) OriginMethod.call();
        try {
            if (!(ConfLogSink.logsink_enabled && WeaveConf.trace_logback_appender_enabled)) return original;
            if (!shouldWeaveAppender(weaveAppenderName)) return original;

            weaveAppender(event, weaveAppenderName, original);
        } catch (Throwable thr) {
            Logger.println(WeaveConf.weaving_plugin_title, thr);
        }
        return original;
    }

    /**
     * The ignore list wins over the trace list. Example: with ignore {FILE} and trace {CONSOLE,
     * FILE}, FILE is refused by the first check; with no trace list, any appender not ignored is
     * accepted.
     */
    private static boolean shouldWeaveAppender(String weaveAppenderName) {
        if (weaveAppenderName == null || weaveAppenderName.length() == 0) return false;

        int hash = HashUtil.hash(weaveAppenderName);

        if (!WeaveConf._empty_ignore_logback_appender_set && WeaveConf.ignore_logback_appender_set.contains(hash)) {	// not trace named appender logging
            return false;
        }
        if (!WeaveConf._empty_trace_logback_appender_set) {	// trace named appender logging
            return (WeaveConf.trace_logback_appender_set.contains(hash));
        } else {	// trace all appender logging, except ignore appender name
            return true;
        }
    }

    /**
     * Builds a record only for classic LoggingEvent instances; other event types are skipped.
     * Level, thread and logger name go into fields here, not tags.
     */
    public void weaveAppender(E event, String appenderName, String originalStr) {
        if (!(event instanceof LoggingEvent)) return;
        LoggingEvent ev = (LoggingEvent) event;

        String loggerName = ev.getLoggerName();
        // This is the same hashed logger-name ignore rule as in Logger.callAppenders; a null
        // logger name is never ignored.
        if (loggerName != null && !WeaveConf._empty_ignore_logback_logger_name_set && WeaveConf.ignore_logback_logger_name_set.contains(HashUtil.hash(loggerName))) {
            return;
        }

        LineLog log = new LineLog();
        Map<String, String> fields = new HashMap<String, String>();

        log.time = ev.getTimeStamp();

        if (ev.getLevel() != null)
            fields.put("level", ev.getLevel().levelStr);
        if (ev.getThreadName() != null)
            fields.put("threadName", ev.getThreadName());
        if (loggerName != null)
            fields.put("loggerName", loggerName);

        StringBuilder sb = new StringBuilder();
        int orgLen = 0;
        String msg = ev.getFormattedMessage();
        if (msg != null) {
            orgLen = msg.length();
            // Example: with a limit of 1000, a 2500-character message yields 1000 characters plus
            // " ...(truncated)", sets truncated, and records orgContentLength 2500.
            if (ConfLogSink.logsink_limit_content_enabled && orgLen > WeaveConf.trace_logback_limit_content_length) {
                msg = msg.substring(0, WeaveConf.trace_logback_limit_content_length) + " ...(truncated)";
                log.truncated = true;
                log.orgContentLength = orgLen;
            }
            if (msg.length() > 0) {
                sb.append(msg).append("\n");
            }
        }
        IThrowableProxy t = ev.getThrowableProxy();
        if (t != null) {
            fields.put("exception", t.getClassName());

            sb.append(t.getClassName()).append(": ").append(t.getMessage()).append("\n");

            StackTraceElementProxy[] stack = t.getStackTraceElementProxyArray();
            if (WeaveConf.trace_logback_stack_depth > 0) {
                // At most trace_logback_stack_depth frames are written, fewer if the stack is
                // shorter.
                int lines = Math.min(WeaveConf.trace_logback_stack_depth, stack.length);
                for (int i = 0; i < lines; i++) {
                    sb.append("\t").append(stack[i]);
                    sb.append("\n");
                }
            }
        }

        // When shipping the original is on and the layout produced text, that rendered output
        // replaces everything built above, including the stack lines. It is truncated by the same
        // rule, with orgLen recomputed from it.
        if (WeaveConf.trace_logback_original_enabled) {
            if (originalStr != null && originalStr.length() > 0) {
                sb.setLength(0);
                orgLen = originalStr.length();
                if (ConfLogSink.logsink_limit_content_enabled && orgLen > WeaveConf.trace_logback_limit_content_length) {
                    sb.append(originalStr, 0, WeaveConf.trace_logback_limit_content_length).append(" ...(truncated)");
                    log.truncated = true;
                    log.orgContentLength = orgLen;
                } else {
                    sb.append(originalStr);
                }
            }
        }
        log.content = sb.toString();
        log.category = "AppLog";
        // The appender name is always added, so records from different appenders can be told
        // apart.
        fields.put("appender", appenderName);
        log.fields.putStringMapAll(fields);
        // Tags come from the context stored on the event when it was constructed, not from the
        // thread doing the encoding.
        addTraceTag(log, ev.ctx);
        LogTracer.send(log);
    }


    private static void addTraceTag(LineLog log, TraceContext ctx) {
        if (log == null || ctx == null) return;
        // Zero ids and a null or empty custid count as absent and are omitted.
        if (ConfLogSink.logsink_trace_txid_enabled && ctx.txid != 0) {
            log.fields.put("@txid", ctx.txid);
        }
        if (ConfLogSink.logsink_trace_mtid_enabled && ctx.mtid != 0) {
            log.fields.put("@mtid", ctx.mtid);
        }
        if (ConfLogSink.logsink_trace_custid_enabled && ctx.custid != null && ctx.custid.length() > 0) {
            log.fields.put("@custid", ctx.custid);
        }
        // Login and host are added only when the general trace switch is on as well as their own
        // switch.
        if (ConfLogSink.logsink_trace_enabled) {
            if (ConfLogSink.logsink_trace_login_enabled && ctx.login != null) {
                log.fields.put("@login", ctx.login);
            }

            if (ConfLogSink.logsink_trace_httphost_enabled && ctx.http_host != null) {
                log.fields.put("httphost", ctx.http_host);
            }
        }
    }
}
