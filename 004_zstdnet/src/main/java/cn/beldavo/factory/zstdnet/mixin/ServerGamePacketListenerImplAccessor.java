/*
 * Mixin accessor on class_8609 that exposes its field named connection, of type class_2535,
 * through zstdnet$getConnection.
 */
package cn.beldavo.factory.zstdnet.mixin;

import net.minecraft.class_2535;
import net.minecraft.class_8609;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_8609.class)
public interface ServerGamePacketListenerImplAccessor {

    @Accessor("connection")
    class_2535 zstdnet$getConnection();
}
