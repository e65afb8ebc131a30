package cn.beldavo.factory.zstdnet.core.transport;

import cn.beldavo.factory.zstdnet.network.LanCompressionSync;
import cn.beldavo.factory.zstdnet.server.ServerProxyConfigFile;

import net.minecraft.class_2535;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Requests the integrated compression upgrade for a player before initial sync,
 * when the server proxy is enabled and the connection can still be upgraded.
 */
public final class InitialSyncHooks {
    private InitialSyncHooks() {
    }

    public static void beforeInitialSync(class_2535 connection, class_3222 player) {
        MinecraftServer server = player.method_5682();
        // Skips the request when there is no server, when either server check fails, when the
        // proxy is disabled in its config file, or when the connection cannot be upgraded.
        if (server == null || (!server.method_3816() && !server.method_3860())
                || !ServerProxyConfigFile.readEnabled()
                || connection.method_10756() || !ZstdPipeline.canUpgrade(connection))
            return;

        LanCompressionSync.requestIntegratedUpgrade(player);
    }
}
