// Stands in for an application beside the valvadex agent: each line of standard input is one traced transaction
// (a TraceContext with a new txid on its thread) that logs the line through SLF4J at INFO.
package valvadex.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class Main {
	public static void main(String[] args) throws Exception {
		Logger logger = LoggerFactory.getLogger(Main.class);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		long txid = 0;
		for (String line; (line = in.readLine()) != null;) {
			TraceContext ctx = new TraceContext();
			ctx.txid = ++txid;
			TraceContextManager.setLocalContext(ctx);
			logger.info(line);
			TraceContextManager.setLocalContext(null);
		}
	}
}
