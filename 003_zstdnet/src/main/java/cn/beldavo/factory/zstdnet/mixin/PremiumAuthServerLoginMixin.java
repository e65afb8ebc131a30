/*
 * Runs two server login steps through PremiumAuthServerHooks first. If beforeFinalizeLogin returns
 * false, final login setup is cancelled. If handleAnswer returns true, the custom query answer
 * counts as consumed and vanilla handling is skipped.
 */
package cn.beldavo.factory.zstdnet.mixin;

import cn.beldavo.factory.zstdnet.coremod.PremiumAuthServerHooks;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.protocol.login.ServerboundCustomQueryAnswerPacket;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerLoginPacketListenerImpl.class, priority = 1500)
public abstract class PremiumAuthServerLoginMixin {
    @Inject(method = "verifyLoginAndFinishConnectionSetup", at = @At("HEAD"), cancellable = true)
    private void zstdnet$gateFinalizeLogin(GameProfile profile, CallbackInfo ci) {
        // The cast through Object is required because the mixin class is not a subtype of the
        // listener at compile time, although this is the listener at runtime.
        if (!PremiumAuthServerHooks.beforeFinalizeLogin((ServerLoginPacketListenerImpl) (Object) this)) {
            ci.cancel();
        }
    }

    @Inject(method = "handleCustomQueryPacket", at = @At("HEAD"), cancellable = true)
    private void zstdnet$handleAnswer(ServerboundCustomQueryAnswerPacket packet, CallbackInfo ci) {
        if (PremiumAuthServerHooks.handleAnswer(
                (ServerLoginPacketListenerImpl) (Object) this, packet
        )) {
            // Cancelling at HEAD means vanilla never sees this answer packet.
            ci.cancel();
        }
    }
}
