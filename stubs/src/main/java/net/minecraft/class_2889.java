// Stand-in for Minecraft's net.minecraft.class_2889 (ClientIntentionPacket, the handshake).
package net.minecraft;

public final class class_2889 implements class_2596<Object> {
    private final int protocolVersion;
    private final String hostName;
    private final int port;
    /**
     * The intention stays a raw int here, while Minecraft maps it to an enum and rejects unknown
     * ids.
     */
    private final int intention;

    public class_2889(int protocolVersion, String hostName, int port, int intention) {
        this.protocolVersion = protocolVersion;
        this.hostName = hostName;
        this.port = port;
        this.intention = intention;
    }

    class_2889(class_2540 buf) {
        this(buf.method_10816(), buf.method_10800(255), buf.unwrap().readUnsignedShort(), buf.method_10816());
    }

    public String comp_1570() {
        return hostName;
    }

    @Override
    public void method_11052(class_2540 buf) {
        buf.method_10804(protocolVersion).method_10814(hostName);
        buf.unwrap().writeShort(port);
        buf.method_10804(intention);
    }
}
