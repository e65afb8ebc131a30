// Stand-in for Minecraft 1.21.1's LevelHeightAccessor.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getHeight();

    int getMinBuildHeight();

    default int getMaxBuildHeight() {
        return getMinBuildHeight() + getHeight();
    }

    static LevelHeightAccessor create(int minBuildHeight, int height) {
        return new LevelHeightAccessor() {
            public int getHeight() { return height; }
            public int getMinBuildHeight() { return minBuildHeight; }
        };
    }
}
