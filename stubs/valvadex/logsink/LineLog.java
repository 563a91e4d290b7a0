// Stands in for the valvadex agent: one log line for its log sink.
package valvadex.logsink;

import java.util.Map;
import java.util.TreeMap;

public class LineLog {
	public long time;
	public String category;
	public String content;
	public boolean truncated;
	public int orgContentLength;
	public final Fields tags = new Fields();
	public final Fields fields = new Fields();

	public static class Fields extends TreeMap<String, Object> {
		public void putStringMapAll(Map<String, String> values) {
			putAll(values);
		}
	}

	public String toString() {
		return category + " time=" + time + " tags=" + tags + " fields=" + fields
				+ (truncated ? " truncated from " + orgContentLength : "") + "\n" + content;
	}
}
