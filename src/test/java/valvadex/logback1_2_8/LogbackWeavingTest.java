/*
 * Checks what the woven logback classes hand to LogTracer. Each test sets agent settings as system
 * properties, logs, and then inspects the LineLog entries collected in LogTracer.sent. set()
 * records the key, reruns the ConfObserver observers so settings are read again, and empties sent,
 * so a test sees only the lines logged after its last setting. Each test starts with
 * logsink_enabled true, and reset() clears the recorded properties, rereads the settings and drops
 * the thread's trace context.
 */
package valvadex.logback1_2_8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfObserver;
import valvadex.logsink.LineLog;
import valvadex.logsink.fw.LogTracer;

// Runs in the JVM that the stand-in agent weaves: logback's own classes, configured by logback-test.xml.
public class LogbackWeavingTest {
	/**
	 * The original line ends with this separator, while content built from the message alone ends
	 * in \n.
	 */
	private static final String NL = System.getProperty("line.separator");
	private final List<String> keys = new ArrayList<String>();
	private final Logger one = LoggerFactory.getLogger("one");
	private final Logger two = LoggerFactory.getLogger("two");

	@Before
	public void enable() {
		set("logsink_enabled", "true");
	}

	@After
	public void reset() {
		// Properties are cleared before the observers run, so settings fall back to their defaults
		// instead of keeping the test's values.
		for (String key : keys) System.clearProperty(key);
		keys.clear();
		ConfObserver.run();
		TraceContextManager.setLocalContext(null);
	}

	private void set(String key, String value) {
		System.setProperty(key, value);
		keys.add(key);
		ConfObserver.run();
		LogTracer.sent.clear();
	}

	private LineLog only() {
		assertEquals(1, LogTracer.sent.size());
		return LogTracer.sent.get(0);
	}

	private List<Object> appenders(Logger logger) {
		LogTracer.sent.clear();
		logger.info("x");
		List<Object> out = new ArrayList<Object>();
		// A line without an appender field adds null.
		for (LineLog log : LogTracer.sent) out.add(log.fields.get("appender"));
		return out;
	}

	@Test
	public void appenderSendsTheLineItWroteOnce() {
		one.info("hello");
		LineLog log = only();
		assertEquals("AppLog", log.category);
		// Exactly one line is sent, from appender A, and it keeps the platform line end that A
		// wrote.
		assertEquals("A INFO one - hello" + NL, log.content);
		// Fields is a TreeMap, so its keys print sorted.
		assertEquals("{appender=A, level=INFO, loggerName=one, threadName=" + Thread.currentThread().getName() + "}", log.fields.toString());
	}

	@Test
	public void withoutTheOriginalLineTheMessageExceptionAndStackLinesAreSent() {
		set("trace_logback_original_enabled", "false");
		set("trace_logback_stack_depth", "2");
		one.error("boom", new IllegalStateException("bad"));
		// A depth of 2 gives four lines: the message, the exception, and two stack frames.
		String[] lines = only().content.split("\n");
		assertEquals(4, lines.length);
		assertEquals("java.lang.IllegalStateException: bad", lines[1]);
		assertTrue(lines[3].startsWith("\tat "));
		assertEquals("java.lang.IllegalStateException", only().fields.get("exception"));

		set("trace_logback_stack_depth", "-1");
		one.error("boom", new IllegalStateException("bad"));
		// A depth of -1 keeps no frames.
		assertEquals("boom\njava.lang.IllegalStateException: bad\n", only().content);
	}

	@Test
	public void contentPastTheLimitIsCut() {
		set("trace_logback_limit_content_length", "5");
		one.info("hello world");
		LineLog log = only();
		// With limit 5, "A INF" is kept from the 24-character line plus NL, followed by the
		// marker; orgContentLength records the full length.
		assertEquals("A INF ...(truncated)", log.content);
		assertTrue(log.truncated);
		assertEquals(("A INFO one - hello world" + NL).length(), log.orgContentLength);

		set("trace_logback_original_enabled", "false");
		one.info("hello world");
		// Without the original line, the limit cuts the message to "hello", and \n still follows
		// the marker.
		assertEquals("hello ...(truncated)\n", only().content);
	}

	@Test
	public void theSetsKeepOutWhatTheyNameAndOnlyThat() {
		assertEquals(Arrays.asList("A", "B"), appenders(two));
		set("trace_logback_appender_set", "B");
		assertEquals(Arrays.asList("B"), appenders(two));
		// reset() then enable() undo the previous setting before the next one is tried.
		reset();
		enable();
		set("ignore_logback_appender_set", " B , C");
		// Spaces around the listed names still let B match.
		assertEquals(Arrays.asList("A"), appenders(two));
		reset();
		enable();
		set("ignore_logback_logger_name_set", "other, two");
		assertEquals(Arrays.asList(), appenders(two));
		assertEquals(Arrays.asList("A"), appenders(one));
	}

	@Test
	public void loggerCaptureSendsEveryEventOnlyWhenEnabled() {
		Logger none = LoggerFactory.getLogger("none");
		none.error("boom", new IllegalStateException("bad"));
		assertTrue(LogTracer.sent.isEmpty());

		set("trace_logback_console_enabled", "true");
		TraceContext ctx = new TraceContext();
		ctx.txid = 7;
		TraceContextManager.setLocalContext(ctx);
		none.error("boom", new IllegalStateException("bad"));
		LineLog log = only();
		// Level and exception go to tags here, and the line has no appender field.
		assertEquals("{exception=java.lang.IllegalStateException, level=ERROR}", log.tags.toString());
		assertEquals("{@txid=7, loggerName=none, threadName=" + Thread.currentThread().getName() + "}", log.fields.toString());
		assertTrue(log.content.startsWith("boom\njava.lang.IllegalStateException: bad\n\tat "));
	}

	@Test
	public void anEventCarriesTheTransactionThatMadeIt() throws InterruptedException {
		set("logsink_trace_login_enabled", "true");
		TraceContext ctx = new TraceContext();
		ctx.txid = 42;
		ctx.login = "kim";
		TraceContextManager.setLocalContext(ctx);
		LoggerFactory.getLogger("async").info("later");
		TraceContextManager.setLocalContext(null);
		// Waits up to 100 × 50 ms = 5 s for the line; the context is cleared before the wait, so
		// the test requires @txid and @login to be taken while info() ran.
		for (int i = 0; i < 100 && LogTracer.sent.isEmpty(); i++) Thread.sleep(50);
		LineLog log = only();
		assertEquals(42L, log.fields.get("@txid"));
		assertEquals("kim", log.fields.get("@login"));
		assertEquals("B", log.fields.get("appender"));
	}

	@Test
	public void nothingIsSentWhileTheLogSinkIsDisabled() {
		set("trace_logback_console_enabled", "true");
		set("logsink_enabled", "false");
		// Console capture is on, yet logsink_enabled false keeps every line out.
		one.info("hello");
		assertTrue(LogTracer.sent.isEmpty());
	}
}
