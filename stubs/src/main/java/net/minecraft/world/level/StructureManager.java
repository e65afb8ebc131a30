// Stand-in for Minecraft 1.21.1's StructureManager (no structures).
package net.minecraft.world.level;

public class StructureManager {
}
