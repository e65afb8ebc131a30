/*
 * Integration tests for TerrainGraph on a small noise router in which SHARED is reached both
 * directly and inside DEPTH. startMod writes a config file, constructs the mod, deletes the file,
 * and registers commands into COMMANDS. The tests check the config, the reuse of converted shared
 * nodes in the router and final-density passes, the GraphMetrics counters, memo lookup through the
 * DelegatingBlending visitors, and the stats and verify commands. verify runs in the background
 * and writes a JSON report to the path in the terraingraph.verify.report property. The verify()
 * helper retries while another run is active and polls for that file.
 */
package cn.beldavo.factory.terraingraph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ishland.c2me.opts.dfc.common.gen.DelegatingBlendingAwareVisitor;
import com.ishland.c2me.opts.dfc.common.gen.DelegatingBlendingCachingAwareVisitor;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.ToDoubleFunction;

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

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TerrainGraphTest {
    /**
     * A relative path that must exist while TerrainGraph is constructed; startMod deletes it in a
     * finally block, so no file is left even if construction throws.
     */
    private static final Path CONFIG = Path.of("config", "terraingraph-common.toml");
    private static final CommandDispatcher<CommandSourceStack> COMMANDS = new CommandDispatcher<>();
    /**
     * SHARED is a holder around a noise node. DEPTH holds yClampedGradient + SHARED, so one
     * conversion pass meets SHARED twice: once as the temperature and once inside depth.
     */
    private static final DensityFunction SHARED = new DensityFunctions.HolderHolder(Holder.direct(
            DensityFunctions.noise(new DensityFunction.NoiseHolder(7), 0.05, 0.1)));
    private static final DensityFunction DEPTH = new DensityFunctions.HolderHolder(Holder.direct(
            DensityFunctions.add(DensityFunctions.yClampedGradient(-16, 16, 1, -1), SHARED)));
    /**
     * The router takes temperature, depth and final density in that order, as
     * sharedConversionsReused reads them. The final density DEPTH + SHARED repeats the sharing.
     */
    private static final RandomState RANDOM = new RandomState(new NoiseRouter(SHARED, DEPTH, DensityFunctions.add(DEPTH, SHARED)));
    /**
     * Min Y -16 and height 32 match the levels built in level() and the 32 in the block count
     * checked by verify.
     */
    private static final NoiseGeneratorSettings SETTINGS = new NoiseGeneratorSettings(new NoiseSettings(-16, 32, 1, 2), 0);
    private final List<String> feedback = new ArrayList<>();
    @TempDir
    Path temp;

    @BeforeAll
    static void startMod() throws Exception {
        Files.createDirectories(CONFIG.getParent());
        // These values are what configIsReadFromTheCommonFile expects back: metrics on and a limit
        // of 100.
        Files.writeString(CONFIG, "collectMetrics = true\nmaxNodesPerTraversal = 100\n");
        try {
            new TerrainGraph(new ModContainer(TerrainGraph.MOD_ID));
        } finally {
            Files.delete(CONFIG);
        }
        // Whether verify is registered depends on the terraingraph.verify property at the time of
        // this event; noVerifyCommandWithoutTheProperty shows it is absent when the property is
        // cleared.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(COMMANDS));
    }

    private CommandSourceStack source(int permission, DensityFunction finalDensity) {
        // Each source gets a fresh RandomState built around the given final density. Level b uses
        // an anonymous generator subclass; verifyComparesEveryDimension expects noise fill not to
        // be compared for it.
        RandomState random = new RandomState(new NoiseRouter(SHARED, DEPTH, finalDensity));
        List<Holder<Biome>> biomes = List.of(Holder.direct(new Biome("warm")), Holder.direct(new Biome("cold")));
        MinecraftServer server = new MinecraftServer(List.of(
                level("a", new NoiseBasedChunkGenerator(Holder.direct(SETTINGS), biomes), random),
                level("b", new NoiseBasedChunkGenerator(Holder.direct(SETTINGS), biomes) {}, random)));
        return new CommandSourceStack(permission, server, feedback::add);
    }

    private static ServerLevel level(String name, NoiseBasedChunkGenerator generator, RandomState random) {
        return new ServerLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("test", name)),
                generator, random, -16, 32);
    }

    private static NoiseChunk noiseChunk() {
        // Chunk (0, 0) over RANDOM, with the beardifier marker, an aquifer picker that always
        // answers water at level 0, and an empty blender.
        return NoiseChunk.forChunk(new ProtoChunk(new ChunkPos(0, 0), UpgradeData.EMPTY, LevelHeightAccessor.create(-16, 32),
                null, null), RANDOM, DensityFunctions.BeardifierMarker.INSTANCE, SETTINGS,
                (x, y, z) -> new Aquifer.FluidStatus(0, BlockState.WATER), Blender.empty());
    }

    @Test
    void configIsReadFromTheCommonFile() {
        assertTrue(TerrainGraphConfig.metrics());
        assertEquals(100, TerrainGraphConfig.maxNodes());
        assertTrue(TerrainGraphConfig.enabled());
    }

    /** Whether SHARED, met again inside DEPTH, comes out as the same object: in the router, then in the final density. */
    private static List<Boolean> sharedConversionsReused(NoiseChunk chunk) throws ReflectiveOperationException {
        // For the router, depth's inner Add must hold the very object stored as temperature. The
        // final density field is unwrapped to the converted DEPTH + SHARED, whose DEPTH must
        // contain the same SHARED as its second argument.
        NoiseRouter router = (NoiseRouter) field(chunk, "router");
        DensityFunction converted = argument(field(chunk, "finalDensity"), 1);
        return List.of(argument(((DensityFunctions.HolderHolder) router.depth()).function().value(), 2) == router.temperature(),
                argument(((DensityFunctions.HolderHolder) argument(converted, 1)).function().value(), 2) == argument(converted, 2));
    }

    private static Object field(NoiseChunk chunk, String name) throws ReflectiveOperationException {
        Field field = NoiseChunk.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(chunk);
    }

    /** An argument of the stand-in's package-private Add node. */
    private static DensityFunction argument(Object add, int which) throws ReflectiveOperationException {
        // Looks up argument1 or argument2 on the runtime class and opens it, since the accessor is
        // package-private.
        Method accessor = add.getClass().getDeclaredMethod("argument" + which);
        accessor.setAccessible(true);
        return (DensityFunction) accessor.invoke(add);
    }

    @Test
    void noiseChunkReusesSharedNodesInBothPasses() throws Exception {
        // The counters are cumulative across tests, so only the difference is checked: one
        // NoiseChunk adds 2 traversals (router and final density), 1 of them a final-density one.
        long traversals = GraphMetrics.TRAVERSALS.sum(), finals = GraphMetrics.FINAL_TRAVERSALS.sum();
        assertEquals(List.of(true, true), sharedConversionsReused(noiseChunk()));
        assertEquals("active: vanilla", TerrainGraphMixinPlugin.finalDensityStatus());
        assertEquals(traversals + 2, GraphMetrics.TRAVERSALS.sum());
        assertEquals(finals + 1, GraphMetrics.FINAL_TRAVERSALS.sum());
        // With the feature off through original, each encounter is converted separately, so
        // neither identity check holds.
        NoiseChunk original = TerrainGraphConfig.original(TerrainGraphTest::noiseChunk);
        assertEquals(List.of(false, false), sharedConversionsReused(original));
    }

    @Test
    void c2meVisitorsCarryTheMemo() {
        DensityFunction.Visitor memo = MemoizingVisitor.wrap(function -> function);
        // forTraversal finds the memo through the caching visitor that wraps it.
        assertSame(memo, MemoizingVisitor.forTraversal(new DelegatingBlendingCachingAwareVisitor(memo)));
        DensityFunction.Visitor c2me = new DelegatingBlendingAwareVisitor(function -> function);
        // The hook hands a DelegatingBlendingAwareVisitor back as the same object.
        assertSame(c2me, FinalDensityHooks.wrap(c2me));
        long hits = GraphMetrics.HITS.sum();
        // The second DEPTH is a memo hit and returns at once, so the SHARED inside it is not
        // visited again: exactly one hit.
        DensityFunctions.add(DEPTH, DEPTH).mapAll(c2me);
        assertEquals(hits + 1, GraphMetrics.HITS.sum());
    }

    @Test
    void statsNeedPermissionTwoAndReportSettingsStatusAndCounters() throws Exception {
        // Building a chunk first makes the integration status and the reuse counters non-zero
        // before stats is read.
        noiseChunk();
        COMMANDS.execute("terraingraph stats", source(2, null));
        assertTrue(feedback.get(0).startsWith("TerrainGraph enabled=true, metrics=true, reuseFinalDensity=true, "
                + "finalDensityIntegration=active: vanilla, traversals="), feedback.get(0));
        assertFalse(feedback.get(0).contains("reused=0,"));
        // At permission level 1 the command's requirement fails, and the dispatcher rejects it as
        // a syntax error.
        assertThrows(CommandSyntaxException.class, () -> COMMANDS.execute("terraingraph stats", source(1, null)));
    }

    /** Starts a run (waiting while another one is active) and reads its report. */
    private JsonObject verify(CommandSourceStack source, Path report) throws Exception {
        System.setProperty("terraingraph.verify.report", report.toString());
        while (COMMANDS.execute("terraingraph verify", source) == 0) Thread.sleep(50);
        // Waits up to 600 × 100 ms = 60 s for the report, then pauses once more after the file
        // appears before reading it.
        for (int wait = 0; wait < 600 && !Files.exists(report); wait++) Thread.sleep(100);
        Thread.sleep(100);
        return JsonParser.parseString(Files.readString(report)).getAsJsonObject();
    }

    @Test
    void verifyComparesEveryDimension() throws Exception {
        JsonObject report = verify(source(2, RANDOM.router().finalDensity()), temp.resolve("report.json"));
        assertEquals("passed", report.get("status").getAsString());
        // Two dimensions in total, with 12 noise chunks compared at 16 × 16 × 32 blocks each, that
        // is 98,304 blocks.
        assertEquals(24, report.get("columnsCompared").getAsInt());
        assertEquals(12, report.get("noiseChunksCompared").getAsInt());
        assertEquals(12 * 16 * 16 * 32, report.get("noiseBlocksCompared").getAsLong());
        assertFalse(report.getAsJsonArray("dimensions").get(1).getAsJsonObject().get("noiseFillCompared").getAsBoolean());
    }

    private static DensityFunction function(ToDoubleFunction<DensityFunction.FunctionContext> compute) {
        return new DensityFunction.SimpleFunction() {
            public double compute(FunctionContext context) { return compute.applyAsDouble(context); }
            public double minValue() { return -1; }
            public double maxValue() { return 1; }
        };
    }

    @Test
    void verifyReportsAMismatchAsFailed() throws Exception {
        // The density depends on whether the feature is enabled, so the enabled and original
        // passes disagree and verify reports a height mismatch.
        DensityFunction differs = function(context -> TerrainGraphConfig.enabled() ? 1 : -1);
        JsonObject report = verify(source(2, differs), temp.resolve("failed.json"));
        assertEquals("failed", report.get("status").getAsString());
        assertTrue(report.get("error").getAsString().contains("height mismatch"));
    }

    @Test
    void verifyIsRefusedWhileDisabledOrRunningAndSurvivesAnUnwritableReport() throws Exception {
        assertEquals(0, TerrainGraphConfig.original(() -> execute("terraingraph verify", source(2, null))));
        // The report's parent directory does not exist, so this run cannot write its report; the
        // test then only needs later runs to go on working.
        System.setProperty("terraingraph.verify.report", temp.resolve("missing").resolve("report.json").toString());
        CountDownLatch refused = new CountDownLatch(1);
        // Blocks every evaluation until the latch opens, keeping the first run active.
        DensityFunction held = function(context -> {
            try {
                refused.await(); // the run stays active until the second command has been refused
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
            return RANDOM.router().finalDensity().compute(context);
        });
        while (execute("terraingraph verify", source(2, held)) == 0) Thread.sleep(50);
        // A second run is refused while the held one is still going.
        assertEquals(0, execute("terraingraph verify", source(2, null)));
        refused.countDown();
        // Releasing the latch lets the held run end without its report; a fresh run is then
        // accepted and passes.
        assertEquals("passed", verify(source(2, RANDOM.router().finalDensity()), temp.resolve("after.json")).get("status").getAsString());
    }

    @Test
    void noVerifyCommandWithoutTheProperty() {
        CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
        // A fresh dispatcher receives the event while the property is cleared, so verify is never
        // registered on it and parsing fails.
        System.clearProperty("terraingraph.verify");
        try {
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        } finally {
            System.setProperty("terraingraph.verify", "true");
        }
        assertThrows(CommandSyntaxException.class, () -> commands.execute("terraingraph verify", source(2, null)));
    }

    /**
     * Turns the checked CommandSyntaxException into an AssertionError, so the helper can be called
     * from the supplier given to original.
     */
    private int execute(String command, CommandSourceStack source) {
        try {
            return COMMANDS.execute(command, source);
        } catch (CommandSyntaxException exception) {
            throw new AssertionError(exception);
        }
    }
}
