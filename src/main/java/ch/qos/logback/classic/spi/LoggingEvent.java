/*
 * Adds a TraceContext field to every logging event, captured on the thread that constructs it, so
 * layouts that run later can still tag their output with that context.
 */
package ch.qos.logback.classic.spi;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
public abstract class LoggingEvent {

	public TraceContext ctx;

	public LoggingEvent() {
		try {
			// A failure to read the context is ignored and leaves ctx null, which
			// PatternLayoutBase.addTraceTag treats as having no tags.
			ctx = TraceContextManager.getLocalContext();
		}catch(Throwable t){

		}
	}
	public LoggingEvent(String fqcn, Logger logger, Level level, String message, Throwable throwable, Object[] argArray) {
		try {
			ctx = TraceContextManager.getLocalContext();
		} catch(Throwable t){

		}
	}
	public abstract Level getLevel();
	public abstract String getLoggerName();
	public abstract String getThreadName();
	public abstract IThrowableProxy getThrowableProxy();
	public abstract String getMessage();
	public abstract long getTimeStamp();
	public abstract String getFormattedMessage();
}
