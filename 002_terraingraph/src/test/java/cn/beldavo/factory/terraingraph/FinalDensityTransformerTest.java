/*
 * Tests FinalDensityTransformer.attach on classes read as bytes with ASM, without loading them.
 * Each call returns a status string naming the integration it matched, or why it skipped. hooks()
 * counts the FinalDensityHooks.wrap calls left behind, so it shows both a hook that was added and
 * one that was never duplicated. merged() tags handler methods the way Mixin tags methods it
 * merges, so attach can tell which mixin they came from. The file also checks
 * TerrainGraphMixinPlugin's mixin choices, IdentityMemo's size limit and null handling, and the
 * nesting of TerrainGraphConfig.original.
 */
package cn.beldavo.factory.terraingraph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

class FinalDensityTransformerTest {
    private static ClassNode shape(String name) throws Exception {
        // Turns a binary name into a classpath resource, for example a.b.C into a/b/C.class.
        try (InputStream input = ClassLoader.getSystemResourceAsStream(name.replace('.', '/') + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(input.readAllBytes()).accept(node, 0);
            return node;
        }
    }

    /** Marks the named methods as merged from the given mixin, as Mixin does. */
    private static ClassNode merged(ClassNode node, String origin, String... names) {
        // Methods not named in `names` are skipped. A matched method's visible annotations are
        // replaced with a single MixinMerged annotation whose values list alternates key and
        // value, as ASM stores annotation values.
        for (MethodNode method : node.methods) {
            if (!java.util.List.of(names).contains(method.name)) continue;
            AnnotationNode annotation = new AnnotationNode("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;");
            annotation.values = java.util.List.of("mixin", origin);
            method.visibleAnnotations = java.util.List.of(annotation);
        }
        return node;
    }

    private static MethodNode constructor(ClassNode node) {
        // Takes the first constructor only; the ambiguity test adds a second one after this has
        // been used.
        return node.methods.stream().filter(method -> method.name.equals("<init>")).findFirst().orElseThrow();
    }

    private static long hooks(ClassNode node) {
        // Counts across every method of the class, so a hook added twice anywhere would show up as
        // 2.
        return node.methods.stream().flatMap(method -> java.util.Arrays.stream(method.instructions.toArray()))
                .filter(insn -> insn instanceof MethodInsnNode call && call.name.equals("wrap")
                        && call.owner.equals("cn/beldavo/factory/terraingraph/FinalDensityHooks")).count();
    }

    @Test
    void vanillaNoiseChunkIsHookedOnce() throws Exception {
        ClassNode node = shape("net.minecraft.world.level.levelgen.NoiseChunk");
        assertEquals("active: vanilla", FinalDensityTransformer.attach(node, null));
        // A second attach on the same node reports the same status and adds nothing; hooks still
        // counts 1.
        assertEquals("active: vanilla", FinalDensityTransformer.attach(node, null));
        assertEquals(1, hooks(node));
    }

    @Test
    void c2meWrapOperationsAreRecognized() throws Exception {
        ClassNode node = merged(shape("cn.beldavo.factory.terraingraph.shapes.C2meShape"),
                "com.ishland.c2me.opts.dfc.mixin.MixinChunkNoiseSampler", "wrapFinalFinalDensity2", "wrapFinalFinalDensity3");
        assertEquals("active: C2ME DFC", FinalDensityTransformer.attach(node, null));
        assertEquals(1, hooks(node));
    }

    @Test
    void byePregenHandlerNeedsItsVersion() throws Exception {
        String origin = "com.moepus.byepregen.mixin.dfc.DensityNoiseChunkMixin", handler = "byepregen$captureWrappedFinalDensity";
        // With the handler tagged but no version passed, attach cannot identify it and skips; the
        // same shape passed with version "2.1" is hooked once.
        assertEquals("skipped: final-density handler not uniquely identified", FinalDensityTransformer.attach(
                merged(shape("cn.beldavo.factory.terraingraph.shapes.ByePregenShape"), origin, handler), null));
        ClassNode node = merged(shape("cn.beldavo.factory.terraingraph.shapes.ByePregenShape"), origin, handler);
        assertEquals("active: ByePregen 2.1", FinalDensityTransformer.attach(node, "2.1"));
        assertEquals(1, hooks(node));
    }

    @Test
    void unrecognizedShapesAreSkippedUntouched() throws Exception {
        assertEquals("skipped: no supported final-density mapping",
                FinalDensityTransformer.attach(shape("net.minecraft.world.level.levelgen.RandomState"), null));

        ClassNode twice = shape("net.minecraft.world.level.levelgen.NoiseChunk");
        // Copies the constructor and prefixes its descriptor with an int parameter, for example
        // (Lx;)V becomes (ILx;)V. The class then has two constructors with the same final-density
        // calls.
        MethodNode copy = new MethodNode(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        constructor(twice).accept(copy);
        copy.desc = "(I" + constructor(twice).desc.substring(1);
        twice.methods.add(copy);
        assertEquals("skipped: ambiguous final-density constructor calls", FinalDensityTransformer.attach(twice, null));

        ClassNode noCache = shape("net.minecraft.world.level.levelgen.NoiseChunk");
        for (AbstractInsnNode insn : constructor(noCache).instructions.toArray()) {
            // Iterates a toArray snapshot, so removing the cacheAllInCell calls from the live list
            // does not disturb the loop.
            if (insn instanceof MethodInsnNode call && call.name.equals("cacheAllInCell")) constructor(noCache).instructions.remove(insn);
        }
        assertEquals("skipped: vanilla final-density entry changed", FinalDensityTransformer.attach(noCache, null));

        ClassNode broken = shape("net.minecraft.world.level.levelgen.NoiseChunk");
        // A POP at the start of the constructor breaks the stack the transformer traces. It must
        // refuse the class and leave zero hooks.
        constructor(broken).instructions.insert(new InsnNode(Opcodes.POP));
        assertEquals("skipped: final-density data flow changed", FinalDensityTransformer.attach(broken, null));
        assertEquals(0, hooks(broken));
    }

    @Test
    void pluginAppliesC2meMixinOnlyToVisitorsWithADelegateAndAccessOnlyForVerify() {
        TerrainGraphMixinPlugin plugin = new TerrainGraphMixinPlugin();
        String c2me = "cn.beldavo.factory.terraingraph.mixin.C2meVisitorMixin";
        assertTrue(plugin.shouldApplyMixin("com.ishland.c2me.opts.dfc.common.gen.DelegatingBlendingAwareVisitor", c2me));
        assertFalse(plugin.shouldApplyMixin("net.minecraft.world.level.levelgen.RandomState", c2me));
        // A target class that does not exist is also refused.
        assertFalse(plugin.shouldApplyMixin("com.example.Missing", c2me));
        String access = "cn.beldavo.factory.terraingraph.mixin.NoiseGeneratorAccess";
        assertTrue(plugin.shouldApplyMixin("net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator", access));
        System.clearProperty("terraingraph.verify");
        try {
            assertFalse(plugin.shouldApplyMixin("net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator", access));
        } finally {
            System.setProperty("terraingraph.verify", "true");
        }
    }

    @Test
    void memoKeepsItsFirstEntriesUpToTheLimitAndNoNulls() {
        // Limit 2: first is stored; a null value for second is not stored, so the later "b" takes
        // its place; third arrives with two entries held and is dropped.
        IdentityMemo<Object, Object> memo = new IdentityMemo<>(2);
        Object first = new Object(), second = new Object(), third = new Object();
        memo.remember(first, "a");
        memo.remember(second, null);
        memo.remember(second, "b");
        memo.remember(third, "c");
        assertEquals("a", memo.get(first));
        assertEquals("b", memo.get(second));
        assertNull(memo.get(third));
    }

    @Test
    void originalNestsAndRestores() {
        Supplier<Boolean> enabled = TerrainGraphConfig::enabled;
        assertTrue(enabled.get());
        // Inside original, enabled reads false at both nesting levels, so the whole expression is
        // false; afterwards it reads true again.
        assertFalse(TerrainGraphConfig.original(() -> TerrainGraphConfig.original(enabled) || enabled.get()));
        assertTrue(enabled.get());
    }
}
