package cn.beldavo.factory.zstdnet.mixin;

import cn.beldavo.factory.zstdnet.direct.DirectTransport;

import net.minecraft.class_2535;
import net.minecraft.class_2596;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Joins DirectTransport to the connection: the client's handshake host, the login compression
 * packet the server sends, and the compression setup on both sides.
 */
@Mixin(class_2535.class)
public abstract class ConnectionMixin {
    /** The client builds its handshake only here, so the marker never touches a server's own packets. */
    @ModifyArg(method = "*", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2889;<init>"), index = 1)
    private String zstdnet$advertise(String host) {
        return DirectTransport.advertiseCapability(host);
    }

    @ModifyVariable(method = "method_52906", at = @At("HEAD"), argsOnly = true)
    private class_2596<?> zstdnet$replaceCompressionPacket(class_2596<?> packet) {
        return DirectTransport.replaceCompressionPacket((class_2535) (Object) this, packet);
    }

    /** True means the direct transport took over, so vanilla's compression setup is skipped. */
    @Inject(method = "method_10760", at = @At("HEAD"), cancellable = true)
    private void zstdnet$setupCompression(int threshold, boolean validateDecompressed, CallbackInfo ci) {
        if (DirectTransport.interceptSetupCompression((class_2535) (Object) this, threshold, validateDecompressed)) {
            ci.cancel();
        }
    }
}
