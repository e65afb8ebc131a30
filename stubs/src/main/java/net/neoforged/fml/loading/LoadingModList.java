// Stand-in for NeoForge's net.neoforged.fml.loading.LoadingModList: the mods that the stand-in
// loader read from META-INF/neoforge.mods.toml files.
package net.neoforged.fml.loading;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.fml.loading.moddiscovery.ModInfo;

public final class LoadingModList {
    static final List<ModInfo> MODS = new CopyOnWriteArrayList<>();
    private static final LoadingModList INSTANCE = new LoadingModList();

    public static LoadingModList get() {
        return INSTANCE;
    }

    public List<ModInfo> getMods() {
        return MODS;
    }
}
