// Stand-in for Minecraft 1.21.1's UpgradeData.
package net.minecraft.world.level.chunk;

public final class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();
}
