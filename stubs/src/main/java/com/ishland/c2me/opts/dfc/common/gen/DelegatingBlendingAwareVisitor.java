// Stand-in for C2ME's DelegatingBlendingAwareVisitor: a density-function visitor that delegates.
package com.ishland.c2me.opts.dfc.common.gen;

import net.minecraft.world.level.levelgen.DensityFunction;

public class DelegatingBlendingAwareVisitor implements DensityFunction.Visitor {
    private final DensityFunction.Visitor delegate;

    public DelegatingBlendingAwareVisitor(DensityFunction.Visitor delegate) {
        this.delegate = delegate;
    }

    @Override
    public DensityFunction apply(DensityFunction function) {
        return delegate.apply(function);
    }

    @Override
    public DensityFunction.NoiseHolder visitNoise(DensityFunction.NoiseHolder noise) {
        return delegate.visitNoise(noise);
    }
}
