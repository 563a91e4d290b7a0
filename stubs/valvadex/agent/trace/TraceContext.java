// Stands in for the valvadex agent: a traced transaction.
package valvadex.agent.trace;

public class TraceContext {
	public long txid;
	public long mtid;
	public String custid;
	public String login;
	public String http_host;
}
