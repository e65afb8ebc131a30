/*
 * Runs inline in transformed bytecode: it receives the visitor headed for a final-density mapping
 * and returns the visitor to use instead. When the final-density setting is off, it returns the
 * input unchanged.
 */
package cn.beldavo.factory.terraingraph;

import net.minecraft.world.level.levelgen.DensityFunction;

/** Runtime hooks for final-density memoization and metrics. */
public final class FinalDensityHooks {
    private FinalDensityHooks() {
    }

    public static DensityFunction.Visitor wrap(DensityFunction.Visitor visitor) {
        if (!TerrainGraphConfig.finalDensityEnabled()) return visitor;
        DensityFunction.Visitor effective;
        // A visitor that exposes MemoizedVisitorAccess is switched on in place and kept; any other
        // visitor is wrapped.
        if (visitor instanceof MemoizedVisitorAccess access) {
            access.terraingraph$enableMemo();
            effective = visitor;
        } else {
            effective = MemoizingVisitor.wrap(visitor);
        }
        if (TerrainGraphConfig.metrics()) {
            if (MemoizingVisitor.forTraversal(effective) != null) {
                GraphMetrics.FINAL_TRAVERSALS.increment();
            } else {
                GraphMetrics.FINAL_SKIPPED_VISITORS.increment();
            }
        }
        return effective;
    }
}
