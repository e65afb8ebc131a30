// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.CreativeModeTab (only its registry key is used).
package net.minecraft.world.item;

public class CreativeModeTab {
}
