// Stand-in for Minecraft 1.21.1's ServerLevel: a dimension with its generator and build height.
package net.minecraft.server.level;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerLevel extends Level {
    private final ResourceKey<Level> dimension;
    private final ServerChunkCache chunkSource;
    private final int minBuildHeight, height;
    private final StructureManager structureManager = new StructureManager();

    public ServerLevel(ResourceKey<Level> dimension, ChunkGenerator generator, RandomState random, int minBuildHeight, int height) {
        this.dimension = dimension;
        this.chunkSource = new ServerChunkCache(generator, random);
        this.minBuildHeight = minBuildHeight;
        this.height = height;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public StructureManager structureManager() { return structureManager; }
    @Override public int getMinBuildHeight() { return minBuildHeight; }
    @Override public int getHeight() { return height; }

    /**
     * Every call gives a new, empty registry for any key and never throws, unlike Minecraft, which
     * returns the server's own registries.
     */
    public RegistryAccess registryAccess() {
        return new RegistryAccess() {
            public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
                return new Registry<>() {};
            }
        };
    }
}
