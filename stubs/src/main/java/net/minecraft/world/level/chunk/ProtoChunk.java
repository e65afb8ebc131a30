// Stand-in for Minecraft 1.21.1's ProtoChunk (the blending data is not used).
package net.minecraft.world.level.chunk;

import net.minecraft.core.Registry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;

public class ProtoChunk extends ChunkAccess {
    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor height, Registry<Biome> biomes,
                      Object blendingData) {
        super(pos, height);
    }
}
