/*
 * Wraps a density function visitor, passing apply and visitNoise through unchanged. It also holds
 * an identity memo from source to converted functions, which callers read with find and fill with
 * remember. forTraversal locates the memo for the visitor currently running, and wrap decides
 * whether a visitor gets one at all.
 */
package cn.beldavo.factory.terraingraph;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Visitor wrapper that remembers converted functions by identity, so a function reached
 * through several paths is converted once per traversal.
 */
public final class MemoizingVisitor implements DensityFunction.Visitor {
    private final DensityFunction.Visitor delegate;
    private final IdentityMemo<DensityFunction, DensityFunction> converted;
    private final boolean metrics;

    /**
     * Returns null when the visitor is neither a MemoizingVisitor nor exposes one through
     * MemoizedVisitorAccess; callers then work without a memo.
     */
    public static MemoizingVisitor forTraversal(DensityFunction.Visitor active) {
        if (active instanceof MemoizingVisitor existing) return existing;
        if (active instanceof MemoizedVisitorAccess access) return access.terraingraph$memo();
        return null;
    }

    public static DensityFunction.Visitor wrap(DensityFunction.Visitor delegate) {
        if (delegate instanceof MemoizingVisitor) return delegate;
        // Visitors implementing any other interface are left unwrapped.
        for (Class<?> type = delegate.getClass(); type != null; type = type.getSuperclass()) {
            for (Class<?> contract : type.getInterfaces()) {
                if (contract != DensityFunction.Visitor.class) return delegate;
            }
        }
        return new MemoizingVisitor(delegate);
    }

    private MemoizingVisitor(DensityFunction.Visitor delegate) {
        this.delegate = delegate;
        // The memo stops taking entries once it holds the node limit read here, so later
        // conversions are simply not cached.
        this.converted = new IdentityMemo<>(TerrainGraphConfig.maxNodes());
        this.metrics = TerrainGraphConfig.metrics();
        // The metrics flag is read once, so changing it affects only visitors created afterwards.
        if (metrics) GraphMetrics.TRAVERSALS.increment();
    }

    public DensityFunction find(DensityFunction source) {
        DensityFunction result = converted.get(source);
        if (metrics) {
            if (result == null) GraphMetrics.MISSES.increment();
            else GraphMetrics.HITS.increment();
        }
        return result;
    }

    public void remember(DensityFunction source, DensityFunction result) {
        converted.remember(source, result);
    }

    @Override
    public DensityFunction apply(DensityFunction function) {
        return delegate.apply(function);
    }

    @Override
    public DensityFunction.NoiseHolder visitNoise(DensityFunction.NoiseHolder holder) {
        return delegate.visitNoise(holder);
    }
}
