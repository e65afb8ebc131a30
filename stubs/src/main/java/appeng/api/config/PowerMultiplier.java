// Stand-in for AE2's appeng.api.config.PowerMultiplier; CONFIG is AE2's default power-usage multiplier of 1.
package appeng.api.config;

public enum PowerMultiplier {
    CONFIG;

    public double multiplier = 1.0;

    public double multiply(double power) {
        return power * multiplier;
    }

    public double divide(double power) {
        return power / multiplier;
    }
}
