// Stand-in for Minecraft's net.minecraft.class_8609 (ServerCommonPacketListenerImpl): only the name that
// ServerGamePacketListenerImplAccessor targets; no mixin config lists that accessor.
package net.minecraft;

public class class_8609 {
}
