// Stand-in for Minecraft's net.minecraft.class_8609 (ServerCommonPacketListenerImpl): its connection.
package net.minecraft;

public class class_8609 {
    protected final class_2535 connection;

    public class_8609(class_2535 connection) {
        this.connection = connection;
    }
}
