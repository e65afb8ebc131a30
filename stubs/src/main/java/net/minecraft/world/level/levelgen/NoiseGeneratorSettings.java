// Stand-in for Minecraft 1.21.1's NoiseGeneratorSettings, with the entries used here.
package net.minecraft.world.level.levelgen;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, int seaLevel) {
}
