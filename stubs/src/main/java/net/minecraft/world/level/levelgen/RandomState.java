// Stand-in for Minecraft 1.21.1's RandomState: the seeded router of a dimension.
package net.minecraft.world.level.levelgen;

public final class RandomState {
    private final NoiseRouter router;

    public RandomState(NoiseRouter router) {
        this.router = router;
    }

    public NoiseRouter router() {
        return router;
    }
}
