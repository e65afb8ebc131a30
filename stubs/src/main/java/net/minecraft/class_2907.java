// Stand-in for Minecraft's net.minecraft.class_2907 (ClientboundLoginCompressionPacket).
package net.minecraft;

public final class class_2907 implements class_2596<Object> {
    private final int compressionThreshold;

    public class_2907(int compressionThreshold) {
        this.compressionThreshold = compressionThreshold;
    }

    class_2907(class_2540 buf) {
        this(buf.method_10816());
    }

    public int method_12634() {
        return compressionThreshold;
    }

    @Override
    public void method_11052(class_2540 buf) {
        buf.method_10804(compressionThreshold);
    }
}
