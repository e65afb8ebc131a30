// Stand-in for Minecraft's net.minecraft.class_2596 (Packet, intermediary names): writes itself.
package net.minecraft;

public interface class_2596<T> {
    void method_11052(class_2540 buf);
}
