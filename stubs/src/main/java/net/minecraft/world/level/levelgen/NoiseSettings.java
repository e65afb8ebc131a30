// Stand-in for Minecraft 1.21.1's NoiseSettings.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;

public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
    public int getCellHeight() {
        return noiseSizeVertical * 4;
    }

    public int getCellWidth() {
        return noiseSizeHorizontal * 4;
    }

    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor level) {
        int min = Math.max(minY, level.getMinBuildHeight());
        int max = Math.min(minY + height, level.getMaxBuildHeight());
        return new NoiseSettings(min, max - min, noiseSizeHorizontal, noiseSizeVertical);
    }
}
