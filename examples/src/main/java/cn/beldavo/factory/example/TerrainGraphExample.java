/*
 * Runs TerrainGraph without a real game. After the chunk and C2ME work it builds a server with two
 * levels, one on the plain noise generator and one on an anonymous subclass of it, and runs every
 * command under two permission levels. Output from each source goes to stdout with a console or
 * player prefix. Before exiting it waits for the background executor to finish, then prints a
 * verify report if a system property names an existing file.
 */
package cn.beldavo.factory.example;

import cn.beldavo.factory.terraingraph.FinalDensityHooks;
import cn.beldavo.factory.terraingraph.TerrainGraph;

import com.ishland.c2me.opts.dfc.common.gen.DelegatingBlendingAwareVisitor;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.Util;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * 002: the host's part. Starts the mod, registers the commands, builds NoiseChunks over a small
 * router whose entries share holder nodes (once through a C2ME visitor), then runs each argument
 * (or each line on stdin) as a command, as the server console and as a player without permission.
 */
public final class TerrainGraphExample {
    public static void main(String[] args) throws Exception {
        // Constructed before the command event is posted, so any listener it puts on
        // NeoForge.EVENT_BUS during construction receives the dispatcher.
        new TerrainGraph(new ModContainer(TerrainGraph.MOD_ID));
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));

        // The same HolderHolder instance is later passed into depth and into the third entry, so
        // these nodes are shared rather than rebuilt.
        DensityFunction shared = new DensityFunctions.HolderHolder(Holder.direct(
                DensityFunctions.noise(new DensityFunction.NoiseHolder(42), 0.05, 0.1)));
        DensityFunction depth = new DensityFunctions.HolderHolder(Holder.direct(DensityFunctions.add(
                DensityFunctions.yClampedGradient(-32, 32, 1.5, -1.5), shared)));
        // The third entry adds depth and shared, so shared is reached both directly and through
        // depth.
        NoiseRouter router = new NoiseRouter(shared, depth, DensityFunctions.add(depth, shared));
        RandomState random = new RandomState(router);
        NoiseGeneratorSettings settings = new NoiseGeneratorSettings(new NoiseSettings(-32, 64, 1, 2), 0);
        // The picker returns the same water status for every position.
        Aquifer.FluidPicker sea = (x, y, z) -> new Aquifer.FluidStatus(0, BlockState.WATER);
        LevelHeightAccessor height = LevelHeightAccessor.create(-32, 64);
        // Builds chunks 0 to 2 along x at z 0; the results are discarded, only the building
        // matters.
        for (int chunk = 0; chunk < 3; chunk++) {
            NoiseChunk.forChunk(new ProtoChunk(new ChunkPos(chunk, 0), UpgradeData.EMPTY, height, null, null), random,
                    DensityFunctions.BeardifierMarker.INSTANCE, settings, sea, Blender.empty());
        }
        // The visitor's inner function returns each node unchanged; FinalDensityHooks.wrap adapts
        // it before mapAll walks the final density.
        DensityFunction.Visitor c2me = new DelegatingBlendingAwareVisitor(function -> function);
        router.finalDensity().mapAll(FinalDensityHooks.wrap(c2me));
        System.out.println("built 3 NoiseChunks and one C2ME conversion");

        List<Holder<Biome>> biomes = List.of(Holder.direct(new Biome("plains")), Holder.direct(new Biome("snowy_plains")));
        MinecraftServer server = new MinecraftServer(List.of(
                level("overworld", new NoiseBasedChunkGenerator(Holder.direct(settings), biomes), random),
                level("custom", new NoiseBasedChunkGenerator(Holder.direct(settings), biomes) {}, random)));
        // Each argument is one whole command; with no arguments, each stdin line is a command,
        // read until end of input.
        List<String> commands = args.length > 0 ? List.of(args)
                : new BufferedReader(new InputStreamReader(System.in)).lines().toList();
        for (String command : commands) {
            // Permission 4 runs as the console and 0 as a player, so every command is tried both
            // ways.
            for (int permission : new int[] {4, 0}) {
                String who = permission == 4 ? "console" : "player";
                CommandSourceStack source = new CommandSourceStack(permission, server,
                        message -> System.out.println(who + " < " + message));
                System.out.println(who + " > /" + command);
                // Refusals surface as CommandSyntaxException and are printed instead of thrown, so
                // later commands still run.
                try {
                    dispatcher.execute(command, source);
                } catch (CommandSyntaxException refused) {
                    System.out.println(who + " < [refused] " + refused.getMessage());
                }
            }
        }
        // Waits up to five minutes for background work the commands may have queued, so the report
        // is complete before it is read.
        Util.backgroundExecutor().shutdown();
        Util.backgroundExecutor().awaitTermination(5, TimeUnit.MINUTES);
        String report = System.getProperty("terraingraph.verify.report");
        // Prints the report only when the property is set and the file exists.
        if (report != null && Files.exists(Path.of(report))) System.out.print("report " + report + ":\n" + Files.readString(Path.of(report)));
    }

    private static ServerLevel level(String name, NoiseBasedChunkGenerator generator, RandomState random) {
        return new ServerLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("example", name)),
                generator, random, -32, 64);
    }
}
