// Stand-in for Minecraft 1.21.1's NoiseChunk: converts the router and the final density as
// Minecraft does, then answers block states (final density above 0 is stone, else the fluid
// below its level) and the temperature that picks a noise biome.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.blending.Blender;

public class NoiseChunk {
    private final DensityFunctions.BeardifierOrMarker beardifier;
    private final Aquifer.FluidPicker fluidPicker;
    private final NoiseRouter router;
    private final DensityFunction finalDensity;

    public NoiseChunk(int cellCountXZ, RandomState randomState, int firstNoiseX, int firstNoiseZ, NoiseSettings noiseSettings,
                      DensityFunctions.BeardifierOrMarker beardifier, NoiseGeneratorSettings settings,
                      Aquifer.FluidPicker fluidPicker, Blender blender) {
        this.beardifier = beardifier;
        this.fluidPicker = fluidPicker;
        NoiseRouter router = randomState.router().mapAll(this::wrap);
        this.router = router;
        DensityFunction finalDensity = DensityFunctions.cacheAllInCell(DensityFunctions.add(router.finalDensity(),
                DensityFunctions.BeardifierMarker.INSTANCE)).mapAll(this::wrap);
        this.finalDensity = finalDensity;
    }

    public static NoiseChunk forChunk(ChunkAccess chunk, RandomState randomState, DensityFunctions.BeardifierOrMarker beardifier,
                                      NoiseGeneratorSettings settings, Aquifer.FluidPicker fluidPicker, Blender blender) {
        NoiseSettings noiseSettings = settings.noiseSettings().clampToHeightAccessor(chunk);
        ChunkPos pos = chunk.getPos();
        return new NoiseChunk(16 / noiseSettings.getCellWidth(), randomState, pos.getMinBlockX(), pos.getMinBlockZ(),
                noiseSettings, beardifier, settings, fluidPicker, blender);
    }

    /**
     * Markers are unwrapped to their plain function, with none of the interpolation or caching
     * that Minecraft's NoiseChunk adds.
     */
    private DensityFunction wrap(DensityFunction function) {
        if (function instanceof DensityFunctions.Marker marker) return marker.wrapped();
        return function == DensityFunctions.BeardifierMarker.INSTANCE ? beardifier : function;
    }

    BlockState blockAt(int x, int y, int z) {
        // Any positive density gives stone; Minecraft also applies ore veins and a full aquifer
        // rather than one global fluid level.
        if (finalDensity.compute(context(x, y, z)) > 0) return BlockState.STONE;
        Aquifer.FluidStatus fluid = fluidPicker.computeFluid(x, y, z);
        return y < fluid.fluidLevel() ? fluid.fluidType() : BlockState.AIR;
    }

    double temperature(int x, int y, int z) {
        return router.temperature().compute(context(x, y, z));
    }

    private static DensityFunction.FunctionContext context(int x, int y, int z) {
        return new DensityFunction.FunctionContext() {
            public int blockX() { return x; }
            public int blockY() { return y; }
            public int blockZ() { return z; }
        };
    }
}
