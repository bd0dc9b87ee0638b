package com.other;

/** Generic action that does nothing, for methods that require an Action.
 *
 */
public class NoOpAction3 implements Action {

    /**
     * Stateless; any instance can be shared.
     */
    public NoOpAction3() {
    }

    public void process(Request req) {
        return;
    }
}
