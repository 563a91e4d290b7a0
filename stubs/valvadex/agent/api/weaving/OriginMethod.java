// Stands in for the valvadex agent: in a woven method the weaver turns each call into a call of the original method.
package valvadex.agent.api.weaving;

public class OriginMethod {
	public static Object call() {
		return null;
	}
}
