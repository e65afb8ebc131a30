/*
 * Rewrites the class whose constructor builds the final density so that the visitor reaching the
 * final-density mapAll first passes through FinalDensityHooks.wrap. attach looks for exactly one
 * candidate call in the constructors. Flow, a source-tracking data-flow analysis, then proves
 * where each operand comes from: a cacheAllInCell receiver, a this::wrap visitor and a stored
 * result. Two merged-handler shapes, keyed by BYEPREGEN_ORIGIN and C2ME_ORIGIN, are followed into
 * their handler body or lambda bridge. Any failed check returns a skipped status and leaves the
 * class as it was; success inserts one call at most and returns an active status.
 */
package cn.beldavo.factory.terraingraph;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.SourceInterpreter;
import org.objectweb.asm.tree.analysis.SourceValue;

/** Finds a single stable vanilla final-density mapping and attaches the memo hook. */
final class FinalDensityTransformer {
    private static final String DENSITY = "net/minecraft/world/level/levelgen/DensityFunction";
    private static final String FUNCTIONS = "net/minecraft/world/level/levelgen/DensityFunctions";
    private static final String VISITOR = "Lnet/minecraft/world/level/levelgen/DensityFunction$Visitor;";
    private static final String MAP_DESCRIPTOR = "(" + VISITOR + ")Lnet/minecraft/world/level/levelgen/DensityFunction;";
    private static final String HANDLER_DESCRIPTOR = "(Lnet/minecraft/world/level/levelgen/DensityFunction;" + VISITOR + ")Lnet/minecraft/world/level/levelgen/DensityFunction;";
    private static final String DENSITY_DESCRIPTOR = "(Lnet/minecraft/world/level/levelgen/DensityFunction;)Lnet/minecraft/world/level/levelgen/DensityFunction;";
    private static final String OPERATION = "Lcom/llamalad7/mixinextras/injector/wrapoperation/Operation;";
    private static final String LOCAL_REF = "Lcom/llamalad7/mixinextras/sugar/ref/LocalRef;";
    /**
     * Descriptor of the merged handler that stands in for mapAll: the receiver density, the
     * visitor, then the Operation and LocalRef it is handed.
     */
    private static final String C2ME_MAP = "(Lnet/minecraft/world/level/levelgen/DensityFunction;" + VISITOR + OPERATION + LOCAL_REF + ")Lnet/minecraft/world/level/levelgen/DensityFunction;";
    private static final String C2ME_FACTORY = "(Lnet/minecraft/world/level/levelgen/DensityFunction;" + OPERATION + LOCAL_REF + ")Lnet/minecraft/world/level/levelgen/DensityFunction;";
    private static final String BYEPREGEN_ORIGIN = "com.moepus.byepregen.mixin.dfc.DensityNoiseChunkMixin";
    private static final String C2ME_ORIGIN = "com.ishland.c2me.opts.dfc.mixin.MixinChunkNoiseSampler";
    private static final String HANDLER = "byepregen$captureWrappedFinalDensity";
    private static final String HOOK = "cn/beldavo/factory/terraingraph/FinalDensityHooks";

    private FinalDensityTransformer() {
    }

    /**
     * Reports the outcome as a status string instead of throwing. A null byePregenVersion rules
     * out the BYEPREGEN_ORIGIN handler and its result capture, leaving only the other shapes.
     */
    static String attach(ClassNode classNode, String byePregenVersion) {
        List<Entry> entries = new ArrayList<>();
        for (MethodNode method : classNode.methods) {
            if (!method.name.equals("<init>")) continue;
            for (AbstractInsnNode instruction : method.instructions) {
                // A candidate is either a direct mapAll or a call on this class with one of the
                // two handler descriptors; only constructors are scanned here.
                if (instruction instanceof MethodInsnNode call
                        && (isMap(call) || call.owner.equals(classNode.name)
                            && (call.desc.equals(HANDLER_DESCRIPTOR) || call.desc.equals(C2ME_MAP)))) {
                    entries.add(new Entry(method, call));
                }
            }
        }
        if (entries.isEmpty()) return "skipped: no supported final-density mapping";
        // Two candidates, such as a mapAll plus a handler call, are refused rather than choosing
        // between them.
        if (entries.size() != 1) return "skipped: ambiguous final-density constructor calls";

        Entry entry = entries.get(0);
        try {
            return attach(classNode, entry, byePregenVersion);
        } catch (AnalyzerException | IllegalArgumentException exception) {
            return "skipped: final-density data flow changed";
        }
    }

    /**
     * Classifies the candidate as a plain mapAll, the BYEPREGEN_ORIGIN handler or the C2ME_MAP
     * handler. It then checks the receiver, visitor and result data flow and chooses the hook
     * site. The instruction list is changed only after every check has passed.
     */
    private static String attach(ClassNode classNode, Entry entry, String byePregenVersion)
            throws AnalyzerException {
        MethodInsnNode map = entry.call;
        Flow flow = new Flow(classNode, entry.method);
        boolean c2me = isC2me(classNode, map, "wrapFinalFinalDensity3", C2ME_MAP);
        // Anything that is neither mapAll nor the C2ME_MAP handler must be the BYEPREGEN_ORIGIN
        // handler, and that handler is only accepted when a version was supplied.
        boolean byePregen = !isMap(map) && !c2me;
        if (byePregen && (byePregenVersion == null || !isByePregen(classNode, map, HANDLER_DESCRIPTOR))) {
            return "skipped: final-density handler not uniquely identified";
        }
        // The hook for these shapes goes inside shared handler code, so the handler must have
        // exactly one call site, and it must sit in a constructor; otherwise other callers would
        // also be rewritten.
        if ((byePregen || c2me) && !hasUniqueConstructorCaller(classNode, map)) {
            return "skipped: final-density constructor call changed";
        }

        // For the BYEPREGEN_ORIGIN shape the hook site is the single mapAll inside the handler
        // body; for a plain mapAll it is the constructor call itself.
        Entry operation = byePregen ? redirectMapping(classNode, method(classNode, map)) : entry;
        if (byePregen && operation == null) return "skipped: final-density handler body changed";
        if (c2me) {
            // Argument 2 of the C2ME_MAP handler is the Operation. Its lambda bridge must hold a
            // lone mapAll, which becomes the default hook site.
            operation = operationMapping(classNode, flow.operand(map, 2), FinalDensityTransformer::isMap);
            if (operation == null) return "skipped: C2ME final-density operation changed";
        }
        // The density being mapped is the receiver (argument -1) for mapAll and the first argument
        // for a handler. It must come straight from cacheAllInCell, or from the
        // wrapFinalFinalDensity2 handler that wraps it.
        AbstractInsnNode source = flow.operand(map, isMap(map) ? -1 : 0);
        if (!isFactory(source) && !isC2meFactory(classNode, flow, source)) {
            return "skipped: vanilla final-density entry changed";
        }
        // The visitor is the mapAll argument or the handler's second argument. Earlier runs may
        // have left a hook call there, and a modifyVisitor2 adapter may sit around it. These
        // layers are peeled in the order hook, adapter, hook, and the code records whether a hook
        // already exists.
        AbstractInsnNode root = flow.operand(map, isMap(map) ? 0 : 1);
        boolean existing = root instanceof MethodInsnNode call && isHook(call);
        if (existing) root = flow.operand((MethodInsnNode) root, 0);
        if (root instanceof MethodInsnNode adapter
                && isC2me(classNode, adapter, "modifyVisitor2", "(" + VISITOR + ")" + VISITOR)) {
            c2me = true;
            root = flow.operand(adapter, 0);
        }
        if (root instanceof MethodInsnNode hook && isHook(hook)) {
            existing = true;
            root = flow.operand(hook, 0);
        }
        // Once the layers are peeled, the visitor must be a this::wrap method reference that
        // captures local 0, the object under construction.
        if (!(root instanceof InvokeDynamicInsnNode lambda)
                || !isWrappingVisitor(classNode, lambda)
                || !loads(flow.operand(lambda, lambda.desc, 0), 0)) {
            return "skipped: vanilla final-density entry changed";
        }
        // The label grows with each integration found. For example, a directly stored plain mapAll
        // seen through a modifyVisitor2 adapter becomes the C2ME_ORIGIN-only label, because c2me
        // was set while peeling.
        String integration = resultIntegration(classNode, map, byePregenVersion);
        if (integration == null) return "skipped: vanilla final-density result changed";
        if (byePregen) integration = "ByePregen " + byePregenVersion;
        if (c2me) integration = integration.equals("vanilla") ? "C2ME DFC" : "C2ME DFC + " + integration;

        HookSite site = new HookSite(operation.method, operation.call);
        // A site found by c2meFallback in the handler's own body takes precedence over the
        // Operation bridge.
        if (c2me) {
            HookSite fallback = c2meFallback(classNode);
            if (fallback != null) site = fallback;
        }
        // No hook is added when the visitor already flows through one, or when the real
        // instruction just before the site is a hook. This keeps repeated runs from stacking wrap
        // calls.
        if (!existing && !(previous(site.instruction) instanceof MethodInsnNode previous
                && isHook(previous))) {
            // wrap takes a Visitor and returns one, so placed just before the site it replaces the
            // visitor on top of the stack without changing the stack depth.
            site.method.instructions.insertBefore(site.instruction, hook());
        }
        return "active: " + integration;
    }

    /**
     * Accepts a handler whose body has exactly one mapAll. That call must be made on local 1 (the
     * density parameter), with local 2 (the visitor, optionally through a hook), and its result
     * must be stored by an ASTORE. Any other shape returns null.
     */
    private static Entry redirectMapping(ClassNode classNode, MethodNode handler) throws AnalyzerException {
        List<MethodInsnNode> maps = new ArrayList<>();
        for (AbstractInsnNode instruction : handler.instructions) {
            if (instruction instanceof MethodInsnNode call && isMap(call)) maps.add(call);
        }
        if (maps.size() != 1) return null;
        MethodInsnNode map = maps.get(0);
        Flow flow = new Flow(classNode, handler);
        AbstractInsnNode visitor = flow.operand(map, 0);
        if (visitor instanceof MethodInsnNode hook && isHook(hook)) visitor = flow.operand(hook, 0);
        return loads(flow.operand(map, -1), 1)
                && loads(visitor, 2)
                && next(map) instanceof VarInsnNode store
                && store.getOpcode() == Opcodes.ASTORE ? new Entry(handler, map) : null;
    }

    /**
     * True only for the C2ME_ORIGIN wrapFinalFinalDensity2 handler whose Operation argument (index
     * 1) bridges to a single cacheAllInCell call.
     */
    private static boolean isC2meFactory(ClassNode classNode, Flow flow, AbstractInsnNode instruction) {
        return instruction instanceof MethodInsnNode factory
                && isC2me(classNode, factory, "wrapFinalFinalDensity2", C2ME_FACTORY)
                && operationMapping(
                        classNode,
                        flow.operand(factory, 1),
                        FinalDensityTransformer::isFactory
                ) != null;
    }

    /**
     * Resolves an Operation lambda to the synthetic static bridge it targets in this class. It
     * returns that bridge and its one meaningful call when the predicate accepts the call.
     * Argument-count checks and hook calls are left out of the count, so a bridge that was already
     * hooked still resolves.
     */
    private static Entry operationMapping(
            ClassNode classNode,
            AbstractInsnNode operation,
            Predicate<MethodInsnNode> allowed
    ) {
        // The lambda must capture nothing, which its ()Operation descriptor shows.
        if (!(operation instanceof InvokeDynamicInsnNode lambda)
                || !isLambda(lambda)
                || !lambda.desc.equals("()" + OPERATION)) return null;
        // Bootstrap arguments mix method types and handles. Only static handles into this class
        // are candidates, and the first bridge that passes every check wins.
        for (Object argument : lambda.bsmArgs) {
            if (!(argument instanceof Handle handle)
                    || !handle.getOwner().equals(classNode.name)
                    || handle.getTag() != Opcodes.H_INVOKESTATIC) continue;
            MethodNode bridge = classNode.methods.stream()
                    .filter(candidate -> candidate.name.equals(handle.getName())
                            && candidate.desc.equals(handle.getDesc()))
                    .findFirst()
                    .orElse(null);
            // A non-synthetic target is an ordinary method, not a lambda bridge, and is passed
            // over.
            if (bridge == null || (bridge.access & Opcodes.ACC_SYNTHETIC) == 0) continue;

            List<MethodInsnNode> calls = new ArrayList<>();
            for (AbstractInsnNode instruction : bridge.instructions) {
                if (instruction instanceof MethodInsnNode call
                        && !isArgumentCheck(call)
                        && !isHook(call)) calls.add(call);
            }
            if (calls.size() == 1 && allowed.test(calls.get(0))) {
                return new Entry(bridge, calls.get(0));
            }
        }
        return null;
    }

    /**
     * Matches the MixinExtras runtime argument-count check, which a bridge may contain besides its
     * real call.
     */
    private static boolean isArgumentCheck(MethodInsnNode call) {
        return call.getOpcode() == Opcodes.INVOKESTATIC
                && call.owner.equals("com/llamalad7/mixinextras/injector/wrapoperation/WrapOperationRuntime")
                && call.name.equals("checkArgumentCount")
                && call.desc.equals("([Ljava/lang/Object;ILjava/lang/String;)V");
    }

    /**
     * Finds the single private instance C2ME_ORIGIN handler with the C2ME_MAP descriptor, and its
     * single Operation.call. It then locates the AASTORE that puts the visitor parameter (local 2)
     * into slot 1 of the argument array. It returns null unless exactly one such store exists.
     */
    private static HookSite c2meFallback(ClassNode classNode) throws AnalyzerException {
        List<MethodNode> matches = classNode.methods.stream()
                .filter(method -> method.desc.equals(C2ME_MAP)
                        && (method.name.equals("wrapFinalFinalDensity3")
                        || method.name.endsWith("$wrapFinalFinalDensity3"))
                        && (method.access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC))
                        == Opcodes.ACC_PRIVATE)
                .filter(method -> hasOrigin(method.visibleAnnotations, C2ME_ORIGIN)
                        || hasOrigin(method.invisibleAnnotations, C2ME_ORIGIN))
                .toList();
        if (matches.size() != 1) return null;
        MethodNode method = matches.get(0);
        List<MethodInsnNode> calls = new ArrayList<>();
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction instanceof MethodInsnNode call
                    && call.getOpcode() == Opcodes.INVOKEINTERFACE
                    && call.owner.equals("com/llamalad7/mixinextras/injector/wrapoperation/Operation")
                    && call.name.equals("call")
                    && call.desc.equals("([Ljava/lang/Object;)Ljava/lang/Object;")) calls.add(call);
        }
        if (calls.size() != 1) return null;

        // Flow keeps the array's producing instruction as its source through DUPs and local
        // stores, so the call's argument and each AASTORE's array operand can be compared by
        // identity.
        Flow flow = new Flow(classNode, method);
        AbstractInsnNode argumentArray = flow.operand(calls.get(0), 0);
        List<AbstractInsnNode> stores = new ArrayList<>();
        for (AbstractInsnNode instruction : method.instructions) {
            // AASTORE pops the value, the index and the arrayref, so offset 2 is the array, offset
            // 1 the index and offset 0 the stored value. Only a literal ICONST_1 index counts.
            if (instruction.getOpcode() != Opcodes.AASTORE
                    || flow.stackSource(instruction, 2) != argumentArray
                    || !(flow.stackSource(instruction, 1) instanceof InsnNode index)
                    || index.getOpcode() != Opcodes.ICONST_1) continue;
            AbstractInsnNode source = flow.stackSource(instruction, 0);
            if (source instanceof MethodInsnNode hook && isHook(hook)) {
                source = flow.operand(hook, 0);
            }
            if (loads(source, 2)) stores.add(instruction);
        }
        // A null array source means the argument came from more than one producer.
        return argumentArray == null || stores.size() != 1
                ? null
                : new HookSite(method, stores.get(0));
    }

    /**
     * Returns a label when the map result is used in a known way, else null. Besides a direct
     * ASTORE, it accepts ALOAD 0, SWAP, a call to the BYEPREGEN_ORIGIN capture handler, then
     * ASTORE. In that sequence the result becomes the handler's argument and this is the receiver.
     */
    private static String resultIntegration(ClassNode classNode, MethodInsnNode map, String byePregenVersion) {
        AbstractInsnNode store = next(map);
        if (store instanceof VarInsnNode variable && variable.getOpcode() == Opcodes.ASTORE) {
            return "vanilla";
        }
        if (byePregenVersion == null || !loads(store, 0)) return null;
        AbstractInsnNode swap = next(store);
        if (swap == null || swap.getOpcode() != Opcodes.SWAP) return null;
        AbstractInsnNode capture = next(swap);
        if (!(capture instanceof MethodInsnNode call)
                || !isByePregen(classNode, call, DENSITY_DESCRIPTOR)
                || !(next(call) instanceof VarInsnNode captured)
                || captured.getOpcode() != Opcodes.ASTORE) return null;
        return "ByePregen " + byePregenVersion;
    }

    private static boolean isByePregen(ClassNode classNode, MethodInsnNode call, String descriptor) {
        return isMergedHandler(classNode, call, HANDLER, descriptor, BYEPREGEN_ORIGIN);
    }

    private static boolean isC2me(
            ClassNode classNode,
            MethodInsnNode call,
            String handler,
            String descriptor
    ) {
        return isMergedHandler(classNode, call, handler, descriptor, C2ME_ORIGIN);
    }

    private static boolean isMergedHandler(
            ClassNode classNode,
            MethodInsnNode call,
            String handler,
            String descriptor,
            String origin
    ) {
        // Merged handler names may carry a prefix that ends in $, so both the bare name and a
        // $-suffixed name match.
        if (!call.owner.equals(classNode.name)
                || !call.desc.equals(descriptor)
                || !(call.name.equals(handler) || call.name.endsWith("$" + handler))
                || call.getOpcode() != Opcodes.INVOKESPECIAL
                && call.getOpcode() != Opcodes.INVOKEVIRTUAL) return false;
        MethodNode method = method(classNode, call);
        // The target must be private and not static, and must carry a MixinMerged annotation
        // naming the expected origin, stored either as visible or as invisible.
        return method != null
                && (method.access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC)) == Opcodes.ACC_PRIVATE
                && (hasOrigin(method.visibleAnnotations, origin) || hasOrigin(method.invisibleAnnotations, origin));
    }

    /**
     * Returns null when the name and descriptor match no method or several.
     */
    private static MethodNode method(ClassNode classNode, MethodInsnNode call) {
        List<MethodNode> methods = classNode.methods.stream()
                .filter(candidate -> candidate.name.equals(call.name) && candidate.desc.equals(call.desc))
                .toList();
        return methods.size() == 1 ? methods.get(0) : null;
    }

    /**
     * Fails as soon as a matching call appears outside a constructor; otherwise it is true only
     * for a count of exactly one.
     */
    private static boolean hasUniqueConstructorCaller(ClassNode classNode, MethodInsnNode target) {
        int callers = 0;
        for (MethodNode method : classNode.methods) {
            for (AbstractInsnNode instruction : method.instructions) {
                if (!(instruction instanceof MethodInsnNode call)
                        || !call.owner.equals(target.owner)
                        || !call.name.equals(target.name)
                        || !call.desc.equals(target.desc)) continue;
                if (!method.name.equals("<init>")) return false;
                callers++;
            }
        }
        return callers == 1;
    }

    /**
     * Looks for an invokedynamic that takes one instance of this class and yields a Visitor. It
     * must be bound to this class's wrap(DensityFunction), under either accepted name, through a
     * virtual or special handle.
     */
    private static boolean isWrappingVisitor(ClassNode classNode, InvokeDynamicInsnNode lambda) {
        if (!lambda.desc.equals("(L" + classNode.name + ";)" + VISITOR) || !isLambda(lambda)) return false;
        for (Object argument : lambda.bsmArgs) {
            if (!(argument instanceof Handle implementation)) continue;
            if (implementation.getOwner().equals(classNode.name)
                    && (implementation.getName().equals("wrap")
                    || implementation.getName().equals("m_209213_"))
                    && implementation.getDesc().equals(DENSITY_DESCRIPTOR)
                    && (implementation.getTag() == Opcodes.H_INVOKEVIRTUAL
                    || implementation.getTag() == Opcodes.H_INVOKESPECIAL)) return true;
        }
        return false;
    }

    private static boolean isLambda(InvokeDynamicInsnNode lambda) {
        return lambda.bsm.getOwner().equals("java/lang/invoke/LambdaMetafactory")
                && (lambda.bsm.getName().equals("metafactory")
                || lambda.bsm.getName().equals("altMetafactory"));
    }

    /**
     * Skips labels, line numbers and frames (negative opcodes) as well as NOPs, so pattern checks
     * see only real instructions. Returns null at either end of the list.
     */
    private static AbstractInsnNode next(AbstractInsnNode instruction) {
        AbstractInsnNode item = instruction.getNext();
        while (item != null && (item.getOpcode() < 0 || item.getOpcode() == Opcodes.NOP)) {
            item = item.getNext();
        }
        return item;
    }

    private static AbstractInsnNode previous(AbstractInsnNode instruction) {
        AbstractInsnNode item = instruction.getPrevious();
        while (item != null && (item.getOpcode() < 0 || item.getOpcode() == Opcodes.NOP)) {
            item = item.getPrevious();
        }
        return item;
    }

    /**
     * Builds a new node on each call, since one ASM instruction node can belong to only one list.
     */
    private static MethodInsnNode hook() {
        return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                HOOK,
                "wrap",
                "(" + VISITOR + ")" + VISITOR,
                false
        );
    }

    /**
     * Matches exactly what hook() emits, which is how earlier insertions are recognised.
     */
    private static boolean isHook(MethodInsnNode call) {
        return call.getOpcode() == Opcodes.INVOKESTATIC
                && call.owner.equals(HOOK)
                && call.name.equals("wrap")
                && call.desc.equals("(" + VISITOR + ")" + VISITOR);
    }

    /**
     * Relies on Flow: a parameter local reports the ALOAD itself as its source.
     */
    private static boolean loads(AbstractInsnNode instruction, int variable) {
        return instruction instanceof VarInsnNode load
                && load.getOpcode() == Opcodes.ALOAD
                && load.var == variable;
    }

    private static boolean isFactory(AbstractInsnNode instruction) {
        return instruction instanceof MethodInsnNode call && isFactory(call);
    }

    private static boolean isFactory(MethodInsnNode call) {
        return call.getOpcode() == Opcodes.INVOKESTATIC
                && call.owner.equals(FUNCTIONS)
                && (call.name.equals("cacheAllInCell") || call.name.equals("m_208387_"))
                && call.desc.equals(DENSITY_DESCRIPTOR);
    }

    private static boolean isMap(MethodInsnNode call) {
        return call.getOpcode() == Opcodes.INVOKEINTERFACE
                && call.itf
                && call.owner.equals(DENSITY)
                && (call.name.equals("mapAll") || call.name.equals("m_207456_"))
                && call.desc.equals(MAP_DESCRIPTOR);
    }

    /**
     * ASM stores annotation values as an alternating name, value list, so entries are read two at
     * a time and a trailing unpaired entry is ignored.
     */
    private static boolean hasOrigin(List<AnnotationNode> annotations, String origin) {
        if (annotations == null) return false;
        for (AnnotationNode annotation : annotations) {
            if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;")
                    || annotation.values == null) continue;
            for (int index = 0; index + 1 < annotation.values.size(); index += 2) {
                if ("mixin".equals(annotation.values.get(index))
                        && origin.equals(annotation.values.get(index + 1))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A matched call together with the method that contains it.
     */
    private record Entry(MethodNode method, MethodInsnNode call) {
    }

    /**
     * The instruction before which the hook is inserted, together with the method that owns it.
     */
    private record HookSite(MethodNode method, AbstractInsnNode instruction) {
    }

    /**
     * Holds per-instruction frames from a SourceValue analysis of one method. It is used to ask
     * which single instruction produced a given stack slot.
     */
    private static final class Flow {
        private final MethodNode method;
        private final Frame<SourceValue>[] frames;

        private Flow(ClassNode classNode, MethodNode method) throws AnalyzerException {
            this.method = method;
            // Copied values keep their original producer. The exception is a load of a parameter,
            // which has no producer and gets the ALOAD as its source; this lets loads() checks and
            // array identity comparisons work.
            this.frames = new Analyzer<>(new SourceInterpreter(Opcodes.ASM9) {
                @Override
                public SourceValue copyOperation(AbstractInsnNode instruction, SourceValue value) {
                    return value.insns.isEmpty() && instruction.getOpcode() == Opcodes.ALOAD
                            ? new SourceValue(value.getSize(), instruction)
                            : value;
                }
            }).analyze(classNode.name, method);
        }

        private AbstractInsnNode operand(MethodInsnNode call, int argument) {
            return operand(call, call.desc, argument);
        }

        /**
         * Argument -1 selects the receiver just below the arguments. For example, mapAll with one
         * argument on a stack of size 5 gives index 5 - 1 + 0 = 4 for the visitor and 3 for the
         * receiver. Returns null for unreachable code, an out-of-range slot or a value merged from
         * several producers.
         */
        private AbstractInsnNode operand(AbstractInsnNode instruction, String descriptor, int argument) {
            Frame<SourceValue> frame = frames[method.instructions.indexOf(instruction)];
            if (frame == null) return null;
            int index = frame.getStackSize() - Type.getArgumentTypes(descriptor).length + argument;
            if (index < 0 || index >= frame.getStackSize()) return null;
            SourceValue value = frame.getStack(index);
            return value.insns.size() == 1 ? value.insns.iterator().next() : null;
        }

        /**
         * The offset counts down from the top of the stack, with 0 as the top; it returns null in
         * the same cases as operand.
         */
        private AbstractInsnNode stackSource(AbstractInsnNode instruction, int offset) {
            Frame<SourceValue> frame = frames[method.instructions.indexOf(instruction)];
            if (frame == null || frame.getStackSize() <= offset) return null;
            SourceValue value = frame.getStack(frame.getStackSize() - 1 - offset);
            return value.insns.size() == 1 ? value.insns.iterator().next() : null;
        }
    }
}
