// Stands in for the valvadex agent: its log sender and collector print each log on standard error and keep it in sent.
package valvadex.logsink.fw;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.logsink.LineLog;

public class LogTracer {
	public static final List<LineLog> sent = Collections.synchronizedList(new ArrayList<LineLog>());

	public static void addTraceTag(LineLog log) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) return;
		if (ConfLogSink.logsink_trace_txid_enabled && ctx.txid != 0) {
			log.fields.put("@txid", ctx.txid);
		}
		if (ConfLogSink.logsink_trace_mtid_enabled && ctx.mtid != 0) {
			log.fields.put("@mtid", ctx.mtid);
		}
	}

	public static void send(LineLog log) {
		System.err.println("[logsink] " + log);
		sent.add(log);
	}
}
