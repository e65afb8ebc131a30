/*
 * Declares the mod's config spec and decides whether the optimization is active for the current
 * thread. enabled combines a JVM switch, a thread-local override and the config value.
 * finalDensityEnabled additionally requires the final-density setting.
 */
package cn.beldavo.factory.terraingraph;

import java.util.function.Supplier;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class TerrainGraphConfig {
    public static final ModConfigSpec SPEC;
    private static final ModConfigSpec.BooleanValue ENABLED;
    private static final ModConfigSpec.BooleanValue FINAL_DENSITY;
    private static final ModConfigSpec.BooleanValue METRICS;
    private static final ModConfigSpec.IntValue MAX_NODES;
    /**
     * Read once at class load; when true, enabled() returns false whatever the config says.
     */
    private static final boolean FORCE_DISABLED = Boolean.getBoolean("terraingraph.disabled");
    /**
     * Set only inside original, where it holds TRUE while a query runs on the unoptimized path.
     */
    private static final ThreadLocal<Boolean> ORIGINAL_PATH = new ThreadLocal<>();

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        ENABLED = builder.comment(
                        "Reuse density graph conversions within one NoiseChunk initialization.",
                        "Restart the server after changing this setting.")
                .define("enabled", true);
        FINAL_DENSITY = builder.comment(
                        "Also reuse the second final-density conversion through recognized vanilla, C2ME DFC or ByePregen entries.",
                        "Unknown redirects or changed injection points keep their original conversion.",
                        "Set false to retain only the first-pass optimization. Restart after changing.")
                .define("reuseFinalDensity", true);
        MAX_NODES = builder.comment(
                        "Maximum remembered source nodes per traversal.",
                        "When full, additional nodes use the original conversion path.")
                .defineInRange("maxNodesPerTraversal", 8192, 64, 65536);
        METRICS = builder.comment(
                        "Count conversion cache hits for /terraingraph stats.",
                        "Leave disabled for normal use to avoid counter overhead.")
                .define("collectMetrics", false);
        SPEC = builder.build();
    }

    private TerrainGraphConfig() {}

    public static boolean enabled() {
        // Cheap checks come first; the config value is read only when neither the JVM switch nor
        // the thread-local turns the optimization off.
        return !FORCE_DISABLED && !Boolean.TRUE.equals(ORIGINAL_PATH.get()) && ENABLED.get();
    }
    public static int maxNodes() {
        return MAX_NODES.get();
    }
    public static boolean finalDensityEnabled() {
        return enabled() && FINAL_DENSITY.get();
    }
    public static boolean metrics() {
        return METRICS.get();
    }

    /**
     * Runs the query with enabled() false on this thread, then restores the previous value, so
     * nested calls work and a thread that had no value is left with none.
     */
    static <T> T original(Supplier<T> query) {
        Boolean previous = ORIGINAL_PATH.get();
        ORIGINAL_PATH.set(true);
        try {
            return query.get();
        } finally {
            if (previous == null) ORIGINAL_PATH.remove();
            else ORIGINAL_PATH.set(previous);
        }
    }
}
