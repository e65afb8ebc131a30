/*
 * Lays out a constructor in which both the cacheAllInCell call and the mapAll call go through wrap
 * handlers that receive an Operation. wrapFinalFinalDensity2 takes the added density and runs
 * cacheAllInCell through its operation. wrapFinalFinalDensity3 takes that result with the visitor
 * and runs mapAll. The LocalRef is passed to both but never read. The test expects attach to
 * recognize this layout once both handlers are tagged as merged.
 */
package cn.beldavo.factory.terraingraph.shapes;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseRouter;

/** NoiseChunk's constructor as C2ME DFC's wrap operations leave it (read as bytes, never loaded); the test marks its handlers as merged. */
public class C2meShape {
    private final DensityFunction finalDensity;

    C2meShape(NoiseRouter router, LocalRef<DensityFunction> captured) {
        // Each operation lambda gets the wrapped call's arguments in order: args[0] is the
        // density, and for mapAll args[1] is the visitor.
        DensityFunction finalDensity = this.wrapFinalFinalDensity3(this.wrapFinalFinalDensity2(
                DensityFunctions.add(router.finalDensity(), DensityFunctions.BeardifierMarker.INSTANCE),
                args -> DensityFunctions.cacheAllInCell((DensityFunction) args[0]), captured),
                this::wrap, args -> ((DensityFunction) args[0]).mapAll((DensityFunction.Visitor) args[1]), captured);
        this.finalDensity = finalDensity;
    }

    private DensityFunction wrapFinalFinalDensity2(DensityFunction function, Operation<DensityFunction> original,
                                                   LocalRef<DensityFunction> captured) {
        return original.call(function);
    }

    private DensityFunction wrapFinalFinalDensity3(DensityFunction function, DensityFunction.Visitor visitor,
                                                   Operation<DensityFunction> original, LocalRef<DensityFunction> captured) {
        return original.call(function, visitor);
    }

    private DensityFunction wrap(DensityFunction function) {
        return function;
    }
}
