/*
 * Redirects the host read inside the packet's buffer constructor through DirectTransport, so the
 * host decoded from the wire is recorded as the packet is built.
 */
package cn.beldavo.factory.zstdnet.mixin;

import cn.beldavo.factory.zstdnet.direct.DirectTransport;

import net.minecraft.class_2540;
import net.minecraft.class_2889;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Keeps the handshake host as the server read it off the wire. */
@Mixin(class_2889.class)
public abstract class HandshakePacketMixin {
    @Redirect(method = "<init>(Lnet/minecraft/class_2540;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2540;method_10800(I)Ljava/lang/String;"))
    private static String zstdnet$readHost(class_2540 buf, int maxLength) {
        // The read keeps its original maxLength, and whatever rememberRawHandshakeHost returns
        // becomes the packet's host.
        return DirectTransport.rememberRawHandshakeHost(buf.method_10800(maxLength));
    }
}
