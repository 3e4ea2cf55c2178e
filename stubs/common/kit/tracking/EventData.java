// Stand-in for the analytics service's event data: the parameters of one event.
package common.kit.tracking;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventData {
    public static class Params {
        private final Map<String, String> values = new LinkedHashMap<>();

        public Params put(String key, String value) {
            values.put(key, value);
            return this;
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
