// Stand-in for Minecraft's net.minecraft.class_2658 (a custom payload packet): carries raw bytes.
package net.minecraft;

public final class class_2658 implements class_2596<Object> {
    private final byte[] payload;

    public class_2658(byte[] payload) {
        this.payload = payload;
    }

    class_2658(class_2540 buf) {
        this(buf.method_10795());
    }

    public byte[] payload() {
        return payload;
    }

    @Override
    public void method_11052(class_2540 buf) {
        buf.method_10813(payload);
    }
}
