/*
 * Before the original subAppend runs, copies the appender's name onto an EncoderBase encoder, and
 * for console appenders a console flag as well. LayoutWrappingEncoder then picks these up and
 * passes them to its layout.
 */
package ch.qos.logback.core;

import ch.qos.logback.core.encoder.Encoder;
import ch.qos.logback.core.encoder.EncoderBase;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfLogSink;
import valvadex.logback1_2_8.WeaveConf;

@Weaving
public abstract class OutputStreamAppender<E> extends UnsynchronizedAppenderBase<E> {

	protected Encoder<E> encoder;



	protected void subAppend(E eventObject) {
		try {
			if (ConfLogSink.logsink_enabled && WeaveConf.trace_logback_appender_enabled) {

				if (encoder instanceof EncoderBase) {
					((EncoderBase) encoder).weaveAppenderName = name;

					if (this instanceof ConsoleAppender) {
						((EncoderBase) encoder).isConsoleAppender = true;
					}
				}
			}
		} catch (Throwable t) {
		}
		// Errors above are swallowed, so the original append always proceeds.
		OriginMethod.call();
	}

}
