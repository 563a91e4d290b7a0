/*
 * Weaving class: the weaver merges these two public fields into logback's EncoderBase.
 */
package ch.qos.logback.core.encoder;

import valvadex.agent.api.weaving.Weaving;

@Weaving
public class EncoderBase<E> {

	public String weaveAppenderName;
	public boolean isConsoleAppender;
}
