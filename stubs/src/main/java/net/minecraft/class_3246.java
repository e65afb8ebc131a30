// Stand-in for Minecraft's net.minecraft.class_3246 (ServerHandshakePacketListenerImpl).
package net.minecraft;

public class class_3246 {
    private final class_2535 field_14153;

    public class_3246(class_2535 connection) {
        this.field_14153 = connection;
    }

    /** handleIntention: the stand-in server accepts every login. */
    public void method_12576(class_2889 packet) {
    }
}
