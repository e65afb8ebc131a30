// Stand-in for Minecraft 1.21.1's NoiseRouter, with three of its entries.
package net.minecraft.world.level.levelgen;

public record NoiseRouter(DensityFunction temperature, DensityFunction depth, DensityFunction finalDensity) {
    public NoiseRouter mapAll(DensityFunction.Visitor visitor) {
        return new NoiseRouter(temperature.mapAll(visitor), depth.mapAll(visitor), finalDensity.mapAll(visitor));
    }
}
