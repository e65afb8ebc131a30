/*
 * Lays out a constructor in which cacheAllInCell(add(router final density, beardifier marker)) is
 * mapped through the visitor inside the handler byepregen$captureWrappedFinalDensity, not by a
 * mapAll call in the constructor itself. The constructor stores whatever the handler returns.
 */
package cn.beldavo.factory.terraingraph.shapes;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseRouter;

/** NoiseChunk's constructor as ByePregen's redirect leaves it (read as bytes, never loaded); the test marks its handlers as merged. */
public class ByePregenShape {
    private final DensityFunction finalDensity;

    ByePregenShape(NoiseRouter router) {
        DensityFunction finalDensity = this.byepregen$captureWrappedFinalDensity(DensityFunctions.cacheAllInCell(
                DensityFunctions.add(router.finalDensity(), DensityFunctions.BeardifierMarker.INSTANCE)), this::wrap);
        this.finalDensity = finalDensity;
    }

    private DensityFunction byepregen$captureWrappedFinalDensity(DensityFunction function, DensityFunction.Visitor visitor) {
        // This is the only mapAll call, so attach has to find it inside the handler.
        DensityFunction wrapped = function.mapAll(visitor);
        return wrapped;
    }

    private DensityFunction wrap(DensityFunction function) {
        return function;
    }
}
