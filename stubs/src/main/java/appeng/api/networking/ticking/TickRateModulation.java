// Stand-in for AE2's appeng.api.networking.ticking.TickRateModulation.
package appeng.api.networking.ticking;

public enum TickRateModulation {
    SLOWER, URGENT, SLEEP
}
