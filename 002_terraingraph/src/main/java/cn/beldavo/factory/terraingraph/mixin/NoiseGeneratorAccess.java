/*
 * Exposes private members of the noise-based chunk generator, namely its global fluid picker and
 * its biome-creation and noise-fill steps, so other code can use them by casting a generator to
 * this interface.
 */
package cn.beldavo.factory.terraingraph.mixin;

import java.util.function.Supplier;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(NoiseBasedChunkGenerator.class)
public interface NoiseGeneratorAccess {
    /**
     * The quoted names must match the target's member names exactly.
     */
    @Accessor("globalFluidPicker")
    Supplier<Aquifer.FluidPicker> terraingraph$fluidPicker();

    @Invoker("doCreateBiomes")
    void terraingraph$createBiomes(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk);

    /**
     * Argument order differs from the biome call: structure manager comes before random state
     * here.
     */
    @Invoker("doFill")
    ChunkAccess terraingraph$fill(Blender blender, StructureManager structureManager, RandomState randomState, ChunkAccess chunk, int minCellY, int cellCountY);
}
