// Stand-in for Minecraft 1.21.1's BlockState: the three states the stand-in generator places.
package net.minecraft.world.level.block.state;

public record BlockState(String name) {
    public static final BlockState AIR = new BlockState("air");
    public static final BlockState STONE = new BlockState("stone");
    public static final BlockState WATER = new BlockState("water");

    public boolean isAir() {
        return this == AIR;
    }

    @Override
    public String toString() {
        return name;
    }
}
