/*
 * Holds a debug flag that is set through a chained builder method.
 */
package common.core.util;

public class DebugSettings {
    public static class Builder {
        private boolean debug;

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }
    }
}
