/*
 * Hooks the start of the server's handshake handler, so DirectTransport sees each incoming
 * handshake with this handler's connection before the handler's own body reads the packet.
 */
package cn.beldavo.factory.zstdnet.mixin;

import cn.beldavo.factory.zstdnet.direct.DirectTransport;

import net.minecraft.class_2535;
import net.minecraft.class_2889;
import net.minecraft.class_3246;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The server's handshake handling accepts the capability and strips the marker first. */
@Mixin(class_3246.class)
public abstract class ServerHandshakeMixin {
    /**
     * Shadowed connection of this handler, handed to the transport so it can act on that
     * connection.
     */
    @Shadow @Final private class_2535 field_14153;

    /**
     * HEAD injection without cancellation: the transport runs first and the handler body still
     * runs afterwards.
     */
    @Inject(method = "method_12576", at = @At("HEAD"))
    private void zstdnet$acceptHandshake(class_2889 packet, CallbackInfo ci) {
        DirectTransport.acceptServerHandshake(field_14153, packet);
    }
}
