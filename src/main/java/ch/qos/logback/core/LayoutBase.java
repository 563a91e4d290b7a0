/*
 * Weaving class: the weaver merges these two public fields into logback's LayoutBase.
 */
package ch.qos.logback.core;

import valvadex.agent.api.weaving.Weaving;

@Weaving
public class LayoutBase<E> {

	public String weaveAppenderName;
	public boolean isConsoleAppender;
}
