// Stand-in for Minecraft's net.minecraft.class_7648 (PacketSendListener): runs once the packet is sent.
package net.minecraft;

public interface class_7648 {
    void method_45083();
}
