// Stand-in for AE2's appeng.api.config.Actionable.
package appeng.api.config;

public enum Actionable {
    MODULATE, SIMULATE
}
