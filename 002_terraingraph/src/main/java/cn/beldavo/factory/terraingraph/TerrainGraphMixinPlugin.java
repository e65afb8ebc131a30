/*
 * Mixin config plugin that decides which mixins apply and records how the final-density step was
 * integrated. shouldApplyMixin checks the visitor mixin's target in bytecode and gates
 * NoiseGeneratorAccess behind the terraingraph.verify property. postApply runs
 * FinalDensityTransformer on the target once NoiseChunkMixin is applied and stores the resulting
 * status string for /terraingraph stats.
 */
package cn.beldavo.factory.terraingraph;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.LoadingModList;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

public final class TerrainGraphMixinPlugin implements IMixinConfigPlugin {
    private static final Logger LOGGER = LoggerFactory.getLogger("TerrainGraph");
    /**
     * Volatile because it is written during class transformation and read later by the stats
     * command on another thread; it stays "not initialized" until NoiseChunkMixin is applied.
     */
    private static volatile String finalDensityStatus = "not initialized";

    public static String finalDensityStatus() { return finalDensityStatus; }

    @Override public void onLoad(String mixinPackage) {}
    @Override public String getRefMapperConfig() { return null; }

    @Override
    public boolean shouldApplyMixin(String target, String mixin) {
        // Applies only when the target has a private, non-static, final Visitor field named "delegate".
        if (mixin.endsWith(".C2meVisitorMixin")) try {
            ClassNode visitor = MixinService.getService().getBytecodeProvider().getClassNode(target);
            // The mask takes the private, static and final flags, and the match needs private and
            // final set with static clear; any failure reading the class skips the mixin.
            return visitor.fields.stream().anyMatch(field -> field.name.equals("delegate")
                    && field.desc.equals("Lnet/minecraft/world/level/levelgen/DensityFunction$Visitor;")
                    && (field.access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL))
                    == (Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL));
        } catch (Exception exception) {
            return false;
        }
        // Every other mixin applies, except NoiseGeneratorAccess, which needs terraingraph.verify
        // set to true.
        return !mixin.endsWith(".NoiseGeneratorAccess") || Boolean.getBoolean("terraingraph.verify");
    }

    @Override public void acceptTargets(Set<String> mine, Set<String> others) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String target, ClassNode targetClass, String mixin, IMixinInfo info) {}

    @Override
    public void postApply(String target, ClassNode targetClass, String mixin, IMixinInfo info) {
        if (!mixin.endsWith(".NoiseChunkMixin")) return;
        LoadingModList mods = LoadingModList.get();
        if (mods == null) {
            finalDensityStatus = "skipped: mod list unavailable";
        } else {
            // The installed byepregen version, or null when that mod is absent, is handed to the
            // transformer.
            String byePregenVersion = mods.getMods().stream().filter(mod -> mod.getModId().equals("byepregen"))
                    .map(mod -> mod.getVersion().toString()).findFirst().orElse(null);
            finalDensityStatus = FinalDensityTransformer.attach(targetClass, byePregenVersion);
        }
        LOGGER.info("TerrainGraph final-density integration {}", finalDensityStatus);
    }
}
