package cn.beldavo.factory.terraingraph.mixin;

import cn.beldavo.factory.terraingraph.MemoizingVisitor;
import cn.beldavo.factory.terraingraph.TerrainGraphConfig;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * First pass: the noise router's conversion reuses each shared node within one traversal. After
 * this mixin applies, TerrainGraphMixinPlugin attaches the final-density hook to the same class.
 */
@Mixin(NoiseChunk.class)
public abstract class NoiseChunkMixin {
    @ModifyArg(method = "<init>", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/levelgen/NoiseRouter;mapAll(Lnet/minecraft/world/level/levelgen/DensityFunction$Visitor;)Lnet/minecraft/world/level/levelgen/NoiseRouter;"))
    private DensityFunction.Visitor terraingraph$memoizeRouter(DensityFunction.Visitor visitor) {
        return TerrainGraphConfig.enabled() ? MemoizingVisitor.wrap(visitor) : visitor;
    }
}
