// Stand-in for Minecraft 1.21.1's NoiseBasedChunkGenerator: heights, columns, filled blocks and
// noise biomes all come from the router through NoiseChunks; the two biomes are picked by the
// sign of the router's temperature.
package net.minecraft.world.level.levelgen;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.blending.Blender;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;
    private final List<Holder<Biome>> biomes;
    private final Supplier<Aquifer.FluidPicker> globalFluidPicker;

    public NoiseBasedChunkGenerator(Holder<NoiseGeneratorSettings> settings, List<Holder<Biome>> biomes) {
        this.settings = settings;
        this.biomes = biomes;
        // Water fills up to sea level everywhere; Minecraft's picker also gives lava in the
        // deepest layers.
        Aquifer.FluidStatus sea = new Aquifer.FluidStatus(settings.value().seaLevel(), BlockState.WATER);
        this.globalFluidPicker = () -> (x, y, z) -> sea;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        NoiseColumn column = getBaseColumn(x, z, level, random);
        for (int y = level.getMaxBuildHeight() - 1; y >= level.getMinBuildHeight(); y--) {
            if (type.isOpaque().test(column.getBlock(y))) return y + 1;
        }
        return level.getMinBuildHeight();
    }

    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        ProtoChunk chunk = new ProtoChunk(new ChunkPos(Math.floorDiv(x, 16), Math.floorDiv(z, 16)), UpgradeData.EMPTY, level, null, null);
        NoiseChunk noise = noiseChunk(chunk, random);
        BlockState[] states = new BlockState[level.getHeight()];
        for (int i = 0; i < states.length; i++) states[i] = noise.blockAt(x, level.getMinBuildHeight() + i, z);
        return new NoiseColumn(level.getMinBuildHeight(), states);
    }

    private NoiseChunk noiseChunk(ChunkAccess chunk, RandomState random) {
        return chunk.getOrCreateNoiseChunk(created -> NoiseChunk.forChunk(created, random,
                DensityFunctions.BeardifierMarker.INSTANCE, settings.value(), globalFluidPicker.get(), Blender.empty()));
    }

    private void doCreateBiomes(Blender blender, RandomState random, StructureManager structureManager, ChunkAccess chunk) {
        NoiseChunk noise = noiseChunk(chunk, random);
        for (int index = 0; index < chunk.getSectionsCount(); index++) {
            LevelChunkSection section = chunk.getSection(index);
            int baseY = chunk.getMinBuildHeight() + index * 16;
            for (int qy = 0; qy < 4; qy++) for (int qz = 0; qz < 4; qz++) for (int qx = 0; qx < 4; qx++) {
                double temperature = noise.temperature(chunk.getPos().getMinBlockX() + qx * 4, baseY + qy * 4,
                        chunk.getPos().getMinBlockZ() + qz * 4);
                // The first biome is chosen when temperature is above 0, else the second, rather
                // than asking a biome source with the full climate.
                section.setNoiseBiome(qx, qy, qz, biomes.get(temperature > 0 ? 0 : 1));
            }
        }
    }

    private ChunkAccess doFill(Blender blender, StructureManager structureManager, RandomState random, ChunkAccess chunk,
                               int minCellY, int cellCountY) {
        NoiseChunk noise = noiseChunk(chunk, random);
        int cellHeight = settings.value().noiseSettings().getCellHeight();
        // Every block is sampled directly, without cell interpolation, and air is written too;
        // Minecraft interpolates between cell corners, skips air and updates heightmaps.
        for (int y = minCellY * cellHeight; y < (minCellY + cellCountY) * cellHeight; y++) {
            int sectionY = y - chunk.getMinBuildHeight();
            for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                chunk.getSection(sectionY >> 4).setBlockState(x, sectionY & 15, z,
                        noise.blockAt(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z));
            }
        }
        return chunk;
    }
}
