// Stand-in for Minecraft 1.21.1's ServerChunkCache: the level's generator and random state.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public record ServerChunkCache(ChunkGenerator getGenerator, RandomState randomState) {
}
