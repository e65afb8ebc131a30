/*
 * Mod entry point that registers the common config. When commands are registered, it adds
 * /terraingraph stats for permission level 2, which sends the config switches, the final-density
 * integration status and the metrics snapshot to the caller and the log.
 */
package cn.beldavo.factory.terraingraph;

import com.mojang.logging.LogUtils;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;

@Mod(TerrainGraph.MOD_ID)
public final class TerrainGraph {
    public static final String MOD_ID = "terraingraph";
    private static final Logger LOGGER = LogUtils.getLogger();

    public TerrainGraph(ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, TerrainGraphConfig.SPEC);
        NeoForge.EVENT_BUS.addListener(this::registerCommands);
    }

    private void registerCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("terraingraph")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("stats").executes(context -> {
                    String report = "TerrainGraph enabled=" + TerrainGraphConfig.enabled()
                            + ", metrics=" + TerrainGraphConfig.metrics()
                            + ", reuseFinalDensity=" + TerrainGraphConfig.finalDensityEnabled()
                            + ", finalDensityIntegration=" + TerrainGraphMixinPlugin.finalDensityStatus()
                            + ", " + GraphMetrics.snapshot();
                    context.getSource().sendSuccess(() -> Component.literal(report), false);
                    LOGGER.info(report);
                    return 1;
                })));
        // The verify subcommand exists only when the JVM property terraingraph.verify is true; the
        // mixin plugin applies NoiseGeneratorAccess, which GraphVerifier.fill casts to, under the
        // same property.
        if (Boolean.getBoolean("terraingraph.verify")) GraphVerifier.register(event.getDispatcher());
    }
}
