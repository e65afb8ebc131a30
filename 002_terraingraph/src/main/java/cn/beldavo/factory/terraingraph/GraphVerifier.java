/*
 * Compares terrain generation with the optimization on against the same queries run through
 * TerrainGraphConfig.original, and stops at the first difference. The command handler captures
 * every level whose generator is a NoiseBasedChunkGenerator as a WorldQuery record. It then hands
 * these records to verify on a background executor. For each sample point, verify checks every
 * heightmap type and the full base column. For the exact vanilla generator class it also compares
 * a whole noise-filled ProtoChunk built by fill, hashing the agreed values into a per-dimension
 * SHA-256. RUNNING allows one verification at a time and is cleared when verify ends, whether it
 * passed or failed.
 */
package cn.beldavo.factory.terraingraph;

import cn.beldavo.factory.terraingraph.mixin.NoiseGeneratorAccess;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.Util;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.slf4j.Logger;

final class GraphVerifier {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Claimed by compareAndSet in the command handler and released in the finally block of verify,
     * so at most one verification runs at once.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();
    /**
     * Structure terrain adjustment that is zero everywhere with a zero range, passed to
     * NoiseChunk.forChunk in fill so both runs of a chunk see no structure influence.
     */
    private static final DensityFunctions.BeardifierOrMarker NO_STRUCTURES = new DensityFunctions.BeardifierOrMarker() {
        @Override
        public double compute(DensityFunction.FunctionContext functionContext) {
            return 0.0;
        }

        @Override
        public double minValue() {
            return 0.0;
        }

        @Override
        public double maxValue() {
            return 0.0;
        }
    };
    /**
     * Block x,z pairs sampled in every dimension: the origin, points on both sides of chunk
     * borders, mid-range and negative coordinates, and a pair near plus and minus 29,999,000.
     */
    private static final int[][] POINTS = {
            {0, 0}, {15, -16}, {-1, 16}, {16, 17}, {-4096, 1024}, {30_000, 30_000},
            {40_000, 40_000}, {50_000, 50_000}, {60_000, 60_000}, {-30_000, -30_000},
            {12_345, -67_890}, {29_999_000, -29_999_000}
    };

    private GraphVerifier() {}

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("terraingraph")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("verify").executes(context -> {
                    CommandSourceStack source = context.getSource();
                    // Because of short-circuit order the flag is only claimed when optimization is
                    // enabled, so a disabled config leaves RUNNING untouched.
                    if (!TerrainGraphConfig.enabled() || !RUNNING.compareAndSet(false, true)) {
                        source.sendFailure(Component.literal(
                                "TerrainGraph verification requires enabled optimization and no active verification."));
                        return 0;
                    }
                    // Levels with any other generator are skipped and are not counted in the
                    // message below.
                    List<WorldQuery> worlds = new ArrayList<>();
                    for (ServerLevel level : source.getServer().getAllLevels()) {
                        ChunkGenerator generator = level.getChunkSource().getGenerator();
                        if (generator instanceof NoiseBasedChunkGenerator noise) {
                            worlds.add(new WorldQuery(
                                    level.dimension().location().toString(), noise, level.getChunkSource().randomState(),
                                    LevelHeightAccessor.create(level.getMinBuildHeight(), level.getHeight()),
                                    level.registryAccess().registryOrThrow(Registries.BIOME),
                                    level.structureManager()));
                        }
                    }
                    source.sendSuccess(() -> Component.literal("TerrainGraph verification started for "
                            + worlds.size() + " noise-generated dimensions."), false);
                    // The command reports success right away; the outcome appears only in the log
                    // and in the optional report file written by verify.
                    CompletableFuture.runAsync(() -> verify(worlds), Util.backgroundExecutor());
                    return 1;
                })));
    }

    /**
     * Any mismatch throws IllegalStateException, which the catch turns into a failed status;
     * counters keep the values reached so far, and dimensions finished before the failure keep
     * their summaries.
     */
    private static void verify(List<WorldQuery> worlds) {
        JsonObject report = new JsonObject();
        JsonArray dimensions = new JsonArray();
        report.add("dimensions", dimensions);
        int columns = 0, heights = 0, chunks = 0;
        long blocks = 0;
        try {
            for (WorldQuery world : worlds) {
                // A fresh digest per dimension, so each summary's sha256 covers only that
                // dimension's heights and columns, in point order.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                for (int[] point : POINTS) {
                    int x = point[0], z = point[1];
                    for (Heightmap.Types type : Heightmap.Types.values()) {
                        // original runs the same call with enabled() reporting false on this
                        // thread only, so other threads keep the optimized path.
                        int original = TerrainGraphConfig.original(() -> world.generator.getBaseHeight(
                                x, z, type, world.height, world.random));
                        int optimized = world.generator.getBaseHeight(x, z, type, world.height, world.random);
                        if (original != optimized) throw new IllegalStateException(
                                world.dimension + " height mismatch at " + x + "," + z + " " + type + ": "
                                        + original + " != " + optimized);
                        heights++;
                        // Hashed after the equality check, so the digest is the same whichever of
                        // the two values is used.
                        digest.update((x + "," + z + "," + type + "," + original + "\n")
                                .getBytes(StandardCharsets.UTF_8));
                    }
                    NoiseColumn original = TerrainGraphConfig.original(() -> world.generator.getBaseColumn(
                            x, z, world.height, world.random));
                    NoiseColumn optimized = world.generator.getBaseColumn(x, z, world.height, world.random);
                    // Covers every block y from the minimum build height up to, but not including,
                    // the maximum.
                    for (int y = world.height.getMinBuildHeight(); y < world.height.getMaxBuildHeight(); y++) {
                        if (original.getBlock(y) != optimized.getBlock(y)) throw new IllegalStateException(
                                world.dimension + " column mismatch at " + x + "," + y + "," + z + ": "
                                        + original.getBlock(y) + " != " + optimized.getBlock(y));
                        digest.update((y + ":" + original.getBlock(y) + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                    columns++;
                    // Exact class match: subclasses get height and column checks only and are
                    // reported with noiseFillSkipped.
                    if (world.generator.getClass() == NoiseBasedChunkGenerator.class) {
                        ProtoChunk originalChunk = TerrainGraphConfig.original(() -> fill(world, x, z));
                        ProtoChunk optimizedChunk = fill(world, x, z);
                        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
                        ChunkPos chunkPos = originalChunk.getPos();
                        for (int y = world.height.getMinBuildHeight(); y < world.height.getMaxBuildHeight(); y++) {
                            // The loop order only affects which differing position is reported
                            // first.
                            for (int localZ = 0; localZ < 16; localZ++) for (int localX = 0; localX < 16; localX++) {
                                position.set(chunkPos.getMinBlockX() + localX, y, chunkPos.getMinBlockZ() + localZ);
                                if (originalChunk.getBlockState(position) != optimizedChunk.getBlockState(position)) {
                                    throw new IllegalStateException(world.dimension + " noise fill mismatch at "
                                            + position);
                                }
                                blocks++;
                            }
                        }
                        // Each section holds 4x4x4 biome cells, and biomes are compared with
                        // equals rather than by reference.
                        for (int section = 0; section < originalChunk.getSectionsCount(); section++) {
                            for (int qy = 0; qy < 4; qy++) for (int qz = 0; qz < 4; qz++)
                            for (int qx = 0; qx < 4; qx++) {
                                if (!originalChunk.getSection(section).getNoiseBiome(qx, qy, qz).equals(
                                        optimizedChunk.getSection(section).getNoiseBiome(qx, qy, qz))) {
                                    throw new IllegalStateException(world.dimension + " noise biome mismatch in "
                                            + chunkPos);
                                }
                            }
                        }
                        chunks++;
                    }
                }
                // Built only after every point passes, so a failing dimension gets no summary.
                JsonObject summary = new JsonObject();
                dimensions.add(summary);
                summary.addProperty("dimension", world.dimension);
                summary.addProperty("points", POINTS.length);
                summary.addProperty("heightTypes", Heightmap.Types.values().length);
                summary.addProperty("queryGenerator", world.generator.getClass().getName());
                boolean fillCompared = world.generator.getClass() == NoiseBasedChunkGenerator.class;
                summary.addProperty("noiseFillCompared", fillCompared);
                summary.addProperty("noiseBiomesCompared", fillCompared);
                if (!fillCompared) summary.addProperty("noiseFillSkipped",
                        "Custom generator requires its own pipeline context");
                summary.addProperty("sha256", HexFormat.of().formatHex(digest.digest()));
                // These counts come from POINTS.length, not from the running counters; with 12
                // points and N heightmap types it logs 12 columns and 12 times N height queries.
                LOGGER.info("TerrainGraph verified {}: {} full columns, {} noise chunks and {} height queries",
                        world.dimension, POINTS.length, fillCompared ? POINTS.length : 0,
                        POINTS.length * Heightmap.Types.values().length);
            }
            report.addProperty("status", "passed");
            LOGGER.info("TerrainGraph verification PASSED: {} columns, {} heights, {} noise chunks, {} blocks",
                    columns, heights, chunks, blocks);
        } catch (Exception error) {
            report.addProperty("status", "failed");
            report.addProperty("error", error.toString());
            LOGGER.error("TerrainGraph verification FAILED", error);
        } finally {
            report.addProperty("columnsCompared", columns);
            report.addProperty("heightsCompared", heights);
            report.addProperty("noiseChunksCompared", chunks);
            report.addProperty("noiseBlocksCompared", blocks);
            // The report file is written only when this system property names a path; a failed
            // write is logged and not rethrown.
            String output = System.getProperty("terraingraph.verify.report");
            if (output != null) try {
                Files.writeString(Path.of(output), new GsonBuilder().setPrettyPrinting().create().toJson(report)
                        + "\n", StandardCharsets.UTF_8);
            } catch (Exception error) {
                LOGGER.error("Could not save TerrainGraph verification report", error);
            }
            RUNNING.set(false);
        }
    }

    /**
     * Builds a fresh ProtoChunk for the chunk holding block x,z and runs the noise chunk, biome
     * and noise fill steps through the NoiseGeneratorAccess mixin, so two calls give two
     * independent chunks to compare. floorDiv keeps negative coordinates in the right chunk: x =
     * -1 gives chunk -1, where -1 / 16 would give 0.
     */
    private static ProtoChunk fill(WorldQuery world, int x, int z) {
        ProtoChunk chunk = new ProtoChunk(new ChunkPos(Math.floorDiv(x, 16), Math.floorDiv(z, 16)),
                UpgradeData.EMPTY, world.height, world.biomes, null);
        NoiseGeneratorAccess access = (NoiseGeneratorAccess) world.generator;
        // The noise chunk is created before biomes and fill so that it is built with NO_STRUCTURES
        // and an empty blender.
        chunk.getOrCreateNoiseChunk(noise -> NoiseChunk.forChunk(chunk, world.random, NO_STRUCTURES,
                world.generator.generatorSettings().value(), access.terraingraph$fluidPicker().get(), Blender.empty()));
        access.terraingraph$createBiomes(Blender.empty(), world.random, world.structures, chunk);
        NoiseSettings settings = world.generator.generatorSettings().value().noiseSettings()
                .clampToHeightAccessor(world.height);
        // Both values count whole cells; for example minY -64 with cell height 8 gives minCellY
        // -8, and height 384 gives 48 cells.
        int minCellY = Math.floorDiv(settings.minY(), settings.getCellHeight());
        int count = Math.floorDiv(settings.height(), settings.getCellHeight());
        // Skipped when the clamped height holds no full cell.
        if (count > 0) access.terraingraph$fill(Blender.empty(), world.structures, world.random, chunk, minCellY, count);
        return chunk;
    }

    /**
     * Everything verify needs from a level, captured on the command thread so the background task
     * works from these values rather than from ServerLevel.
     */
    private record WorldQuery(String dimension, NoiseBasedChunkGenerator generator, RandomState random,
                              LevelHeightAccessor height, Registry<Biome> biomes, StructureManager structures) {}
}
