// Stand-in for Minecraft 1.21.1's ChunkAccess: sections over a build height, and the noise chunk.
package net.minecraft.world.level.chunk;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseChunk;

public abstract class ChunkAccess implements LevelHeightAccessor {
    private final ChunkPos pos;
    private final LevelHeightAccessor height;
    private final LevelChunkSection[] sections;
    private NoiseChunk noiseChunk;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor height) {
        this.pos = pos;
        this.height = height;
        this.sections = new LevelChunkSection[height.getHeight() >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() {
        return pos;
    }

    @Override
    public int getHeight() {
        return height.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return height.getMinBuildHeight();
    }

    public int getSectionsCount() {
        return sections.length;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    /**
     * There is no height check, so a y outside the build range throws here, where Minecraft's
     * ProtoChunk returns void air.
     */
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY() - getMinBuildHeight();
        return sections[y >> 4].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    public NoiseChunk getOrCreateNoiseChunk(Function<ChunkAccess, NoiseChunk> factory) {
        if (noiseChunk == null) noiseChunk = factory.apply(this);
        return noiseChunk;
    }
}
