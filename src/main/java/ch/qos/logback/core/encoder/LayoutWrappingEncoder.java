/*
 * Forwards the appender name and console flag that OutputStreamAppender stored on this encoder to
 * a LayoutBase layout, then runs the original encode and returns its bytes; PatternLayoutBase
 * reads the name to decide whether to ship the line.
 */
package ch.qos.logback.core.encoder;

import ch.qos.logback.core.Layout;
import ch.qos.logback.core.LayoutBase;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfLogSink;
import valvadex.logback1_2_8.WeaveConf;

@Weaving
public class LayoutWrappingEncoder<E> extends EncoderBase<E> {

	protected Layout<E> layout;

	public byte[] encode(E event) {
		try {
			if (!(ConfLogSink.logsink_enabled && WeaveConf.trace_logback_appender_enabled)) {
				//skip
			} else {
				// Layouts not derived from LayoutBase have no such fields and are left untouched.
				if (layout instanceof LayoutBase) {
					((LayoutBase) layout).weaveAppenderName = weaveAppenderName;
					((LayoutBase) layout).isConsoleAppender = isConsoleAppender;
				}
			}
		} catch (Throwable t) {
		}
		return (byte[])OriginMethod.call();
	}
}
