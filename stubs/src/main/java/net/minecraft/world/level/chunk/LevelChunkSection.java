// Stand-in for Minecraft 1.21.1's LevelChunkSection: 16x16x16 block states and 4x4x4 noise biomes.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    @SuppressWarnings("unchecked")
    private final Holder<Biome>[] biomes = new Holder[64];

    LevelChunkSection() {
        Arrays.fill(states, BlockState.AIR);
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states[(y << 8) | (z << 4) | x];
    }

    public void setBlockState(int x, int y, int z, BlockState state) {
        states[(y << 8) | (z << 4) | x] = state;
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes[(y << 4) | (z << 2) | x];
    }

    public void setNoiseBiome(int x, int y, int z, Holder<Biome> biome) {
        biomes[(y << 4) | (z << 2) | x] = biome;
    }
}
