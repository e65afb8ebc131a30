// Stand-in for Minecraft 1.21.1's DensityFunction: a function of a block position, converted
// node by node by a visitor.
package net.minecraft.world.level.levelgen;

public interface DensityFunction {
    double compute(FunctionContext context);

    DensityFunction mapAll(Visitor visitor);

    double minValue();

    double maxValue();

    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    interface Visitor {
        DensityFunction apply(DensityFunction function);

        default NoiseHolder visitNoise(NoiseHolder noise) {
            return noise;
        }
    }

    interface SimpleFunction extends DensityFunction {
        @Override
        default DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(this);
        }
    }

    /** A seeded smooth noise in [-1, 1]. */
    record NoiseHolder(long seed) {
        public double getValue(double x, double y, double z) {
            return (Math.sin(x * 0.9 + seed) * Math.cos(z * 1.1 - seed) + Math.sin(y * 0.7 + x * 0.3 + z * 0.2)) / 2;
        }
    }
}
