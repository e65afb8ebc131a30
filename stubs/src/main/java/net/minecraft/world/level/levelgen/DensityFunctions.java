// Stand-in for Minecraft 1.21.1's DensityFunctions: the node types a small router needs.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;

public final class DensityFunctions {
    private DensityFunctions() {}

    public static DensityFunction add(DensityFunction first, DensityFunction second) {
        return new Add(first, second);
    }

    public static DensityFunction cacheAllInCell(DensityFunction wrapped) {
        // There is only one marker kind; Minecraft's marker also records which cache it asks for.
        return new Marker(wrapped);
    }

    public static DensityFunction noise(DensityFunction.NoiseHolder noise, double xzScale, double yScale) {
        return new Noise(noise, xzScale, yScale);
    }

    public static DensityFunction yClampedGradient(int fromY, int toY, double fromValue, double toValue) {
        return new YClampedGradient(fromY, toY, fromValue, toValue);
    }

    record YClampedGradient(int fromY, int toY, double fromValue, double toValue) implements DensityFunction.SimpleFunction {
        public double compute(FunctionContext context) {
            double t = Math.max(0, Math.min(1, (context.blockY() - fromY) / (double) (toY - fromY)));
            return fromValue + t * (toValue - fromValue);
        }
        public double minValue() { return Math.min(fromValue, toValue); }
        public double maxValue() { return Math.max(fromValue, toValue); }
    }

    record Noise(DensityFunction.NoiseHolder noise, double xzScale, double yScale) implements DensityFunction {
        public double compute(FunctionContext context) {
            return noise.getValue(context.blockX() * xzScale, context.blockY() * yScale, context.blockZ() * xzScale);
        }
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new Noise(visitor.visitNoise(noise), xzScale, yScale));
        }
        /**
         * The bounds are fixed at -1 and 1 here; Minecraft takes them from the noise's own maximum
         * value.
         */
        public double minValue() { return -1; }
        public double maxValue() { return 1; }
    }

    record Add(DensityFunction argument1, DensityFunction argument2) implements DensityFunction {
        public double compute(FunctionContext context) { return argument1.compute(context) + argument2.compute(context); }
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new Add(argument1.mapAll(visitor), argument2.mapAll(visitor)));
        }
        public double minValue() { return argument1.minValue() + argument2.minValue(); }
        public double maxValue() { return argument1.maxValue() + argument2.maxValue(); }
    }

    /** cacheAllInCell's marker; NoiseChunk's wrap replaces it. */
    public record Marker(DensityFunction wrapped) implements DensityFunction {
        public double compute(FunctionContext context) { return wrapped.compute(context); }
        public DensityFunction mapAll(Visitor visitor) { return visitor.apply(new Marker(wrapped.mapAll(visitor))); }
        public double minValue() { return wrapped.minValue(); }
        public double maxValue() { return wrapped.maxValue(); }
    }

    /** A reference to a shared subgraph (a registered density function). */
    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        public double compute(FunctionContext context) { return function.value().compute(context); }
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new HolderHolder(new Holder.Direct<>(function.value().mapAll(visitor))));
        }
        public double minValue() { return function.value().minValue(); }
        public double maxValue() { return function.value().maxValue(); }
    }

    public interface BeardifierOrMarker extends DensityFunction.SimpleFunction {
    }

    public enum BeardifierMarker implements BeardifierOrMarker {
        INSTANCE;

        public double compute(FunctionContext context) { return 0; }
        public double minValue() { return 0; }
        public double maxValue() { return 0; }
    }
}
