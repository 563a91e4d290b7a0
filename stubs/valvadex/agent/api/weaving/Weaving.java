// Stands in for the valvadex agent: marks a weaving class, which the weaver merges into the class of the same name.
package valvadex.agent.api.weaving;

public @interface Weaving {
}
