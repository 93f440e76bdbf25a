/*
 * Holds Spine bindings parsed from metadata, one map per DataCenter instance, keyed by kind and
 * id. apply parses a reader's payload and publishes it only if the asset session and the
 * DataCenter are still the ones observed before parsing. An empty payload removes the map instead.
 * All access to the shared map is synchronized on it.
 */
package valvonix;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class SpineVisualState {
    /**
     * Weak keys drop a replaced DataCenter's bindings once it is no longer referenced.
     */
    private static final Map<DataCenter, Map<String, SpineVisualConfig.Binding>> bindings =
            new WeakHashMap<DataCenter, Map<String, SpineVisualConfig.Binding>>();

    private SpineVisualState() {}

    public static void apply(Reader reader) {
        DataCenter center = DataCenter.gI();
        long observedGeneration = SpineAssets.sessionGeneration();
        try {
            // An empty payload clears this center's bindings, under the same staleness check as an
            // update.
            if (reader.dis.available() == 0) {
                synchronized (bindings) {
                    if (observedGeneration == SpineAssets.sessionGeneration()
                            && center == DataCenter.gI()) {
                        bindings.remove(center);
                    }
                }
                return;
            }
            // Parsing happens outside the lock. Any exception is logged and leaves the previous
            // bindings in place.
            Map<String, SpineVisualConfig.Binding> parsed = SpineVisualConfig.read(reader.dis);
            synchronized (bindings) {
                if (observedGeneration != SpineAssets.sessionGeneration()
                        || center != DataCenter.gI()) {
                    return;
                }
                bindings.put(center, reuseUnchanged(bindings.get(center), parsed));
            }
        } catch (Exception e) {
            Utils.println("Spine visual metadata rejected: " + e.getClass().getSimpleName());
        }
    }

    /** Keeps the previous binding instance when its content is unchanged, so identity-keyed caches stay valid. */
    static Map<String, SpineVisualConfig.Binding> reuseUnchanged(
            Map<String, SpineVisualConfig.Binding> previous,
            Map<String, SpineVisualConfig.Binding> parsed) {
        // Keeps the parsed order. A key absent from the new payload is dropped even if it existed
        // before.
        Map<String, SpineVisualConfig.Binding> next = new LinkedHashMap<String, SpineVisualConfig.Binding>();
        for (Map.Entry<String, SpineVisualConfig.Binding> entry : parsed.entrySet()) {
            SpineVisualConfig.Binding incoming = entry.getValue();
            SpineVisualConfig.Binding old = previous == null ? null : previous.get(entry.getKey());
            next.put(entry.getKey(), incoming.sameContent(old) ? old : incoming);
        }
        return Collections.unmodifiableMap(next);
    }

    public static SpineVisualConfig.Binding get(String kind, int id) {
        synchronized (bindings) {
            Map<String, SpineVisualConfig.Binding> current = bindings.get(DataCenter.gI());
            // Keys have the form kind:id, e.g. "mob:12".
            return current == null ? null : current.get(kind + ":" + id);
        }
    }

    public static void clear() {
        synchronized (bindings) {
            bindings.remove(DataCenter.gI());
        }
    }
}
