/*
 * Gives two delegating density-function visitors from another mod access to a memoizing visitor
 * behind them, through MemoizedVisitorAccess. The field is filled when the constructor returns, if
 * the delegate already memoizes, or later on demand by terraingraph$enableMemo; terraingraph$memo
 * only reads it.
 */
package cn.beldavo.factory.terraingraph.mixin;

import cn.beldavo.factory.terraingraph.MemoizedVisitorAccess;
import cn.beldavo.factory.terraingraph.MemoizingVisitor;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = {
        "com.ishland.c2me.opts.dfc.common.gen.DelegatingBlendingAwareVisitor",
        "com.ishland.c2me.opts.dfc.common.gen.DelegatingBlendingCachingAwareVisitor"
}, remap = false, priority = 50)
public abstract class C2meVisitorMixin implements MemoizedVisitorAccess {
    @Shadow(remap = false) @Final private DensityFunction.Visitor delegate;
    @Unique private MemoizingVisitor terraingraph$memo;

    // Picks up the memoizing visitor if C2ME's wrapper delegates to one.
    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void terraingraph$captureMemo(CallbackInfo ci) {
        // Runs at RETURN so the final delegate is already assigned.
        terraingraph$memo = delegate instanceof MemoizingVisitor memo ? memo : null;
    }

    @Override
    public MemoizingVisitor terraingraph$memo() {
        // Null until a memoizing delegate is captured or enabled.
        return terraingraph$memo;
    }

    // Lazily wraps the delegate when no memoizing visitor was captured yet.
    @Override
    public MemoizingVisitor terraingraph$enableMemo() {
        // Once set, the field is returned without wrapping again; if wrap yields no
        // MemoizingVisitor, the field stays null and null is returned.
        if (terraingraph$memo == null && MemoizingVisitor.wrap(delegate) instanceof MemoizingVisitor memo) {
            terraingraph$memo = memo;
        }
        return terraingraph$memo;
    }
}
