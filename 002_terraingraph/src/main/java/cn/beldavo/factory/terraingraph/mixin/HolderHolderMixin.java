/*
 * Makes a holder node's mapAll reuse its first conversion within a memoizing traversal. At the
 * head, if the visitor belongs to a MemoizingVisitor that already holds a result for this node,
 * that result is returned and the conversion is cancelled. At return, a freshly converted result
 * is recorded. Visitors without a memo pass through unchanged.
 */
package cn.beldavo.factory.terraingraph.mixin;

import cn.beldavo.factory.terraingraph.MemoizingVisitor;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Shared subgraphs meet at holder references: each is converted once per memoizing traversal. */
@Mixin(DensityFunctions.HolderHolder.class)
public abstract class HolderHolderMixin {
    @Inject(method = "mapAll", at = @At("HEAD"), cancellable = true)
    private void terraingraph$reuse(DensityFunction.Visitor visitor, CallbackInfoReturnable<DensityFunction> cir) {
        MemoizingVisitor memo = MemoizingVisitor.forTraversal(visitor);
        DensityFunction converted = memo == null ? null : memo.find((DensityFunction) this);
        if (converted != null) cir.setReturnValue(converted);
    }

    @Inject(method = "mapAll", at = @At("RETURN"))
    private void terraingraph$remember(DensityFunction.Visitor visitor, CallbackInfoReturnable<DensityFunction> cir) {
        MemoizingVisitor memo = MemoizingVisitor.forTraversal(visitor);
        if (memo != null) memo.remember((DensityFunction) this, cir.getReturnValue());
    }
}
