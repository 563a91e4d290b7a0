// Stands in for the valvadex agent: the transaction of each thread, set as a traced transaction starts.
package valvadex.agent.trace;

public class TraceContextManager {
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

	public static TraceContext getLocalContext() {
		return local.get();
	}

	public static void setLocalContext(TraceContext ctx) {
		local.set(ctx);
	}
}
