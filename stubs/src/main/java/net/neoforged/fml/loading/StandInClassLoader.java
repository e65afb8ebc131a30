// Stand-in for the mod loaders (NeoForge's FML loader and Fabric Loader): a transforming class
// loader, used as the JVM's system class loader, that applies the mods' mixins as a host would.
package net.neoforged.fml.loading;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import net.neoforged.fml.loading.moddiscovery.ModInfo;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * This loader only imitates the mod loaders: it reads neoforge.mods.toml as plain key = value
 * lines and does not parse TOML as they do.
 */
public final class StandInClassLoader extends ClassLoader {
    private static final String[] PARENT_FIRST = {"java.", "jdk.", "sun.", "org.spongepowered.",
            "org.objectweb.", "com.google.", "net.neoforged.fml.loading."};
    static volatile StandInClassLoader instance;
    static volatile IMixinTransformer transformer;
    private boolean started;

    static {
        registerAsParallelCapable();
    }

    public StandInClassLoader(ClassLoader parent) {
        super(parent);
        instance = this;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                // The platform's own classes (javax., jrt:) stay with the parent.
                URL url = getParent().getResource(name.replace('.', '/') + ".class");
                if (url == null || url.getProtocol().equals("jrt")) return super.loadClass(name, resolve);
                start();
                byte[] bytes = bytes(name);
                if (transformer != null) bytes = transformer.transformClassBytes(name, name, bytes);
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    byte[] bytes(String name) {
        try (InputStream input = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return input == null ? null : input.readAllBytes();
        } catch (IOException exception) {
            return null;
        }
    }

    /** Boots Mixin, registers every mod's mixin configs and moves to the default phase. */
    private synchronized void start() {
        if (started) return;
        started = true;
        MixinBootstrap.init();
        try {
            for (URL url : Collections.list(getParent().getResources("META-INF/neoforge.mods.toml"))) readModsToml(url);
            for (URL url : Collections.list(getParent().getResources("fabric.mod.json"))) {
                try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonElement mixins = JsonParser.parseReader(reader).getAsJsonObject().get("mixins");
                    // Each listed config is added even when its object names an environment, which
                    // Fabric Loader uses to skip a mixin config on the other side.
                    if (mixins != null) for (JsonElement config : mixins.getAsJsonArray()) {
                        Mixins.addConfiguration(config.isJsonObject()
                                ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
                    }
                }
            }
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (Exception exception) {
            throw new IllegalStateException("Could not start the stand-in mod loader", exception);
        }
    }

    /** Reads [[mods]] modId/version and [[mixins]] config from plain key = "value" lines. */
    private static void readModsToml(URL url) throws IOException {
        String table = "", modId = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.strip();
                if (line.startsWith("[")) {
                    table = line;
                    continue;
                }
                int equals = line.indexOf('=');
                if (equals < 0 || line.startsWith("#")) continue;
                String key = line.substring(0, equals).strip();
                String value = line.substring(equals + 1).strip().replace("\"", "");
                if (table.equals("[[mixins]]") && key.equals("config")) Mixins.addConfiguration(value);
                if (table.equals("[[mods]]") && key.equals("modId")) modId = value;
                // A version is recorded only after a modId line has been read, while the loaders
                // read the keys of a [[mods]] table in any order.
                if (table.equals("[[mods]]") && key.equals("version") && modId != null) {
                    // The version is kept as written, so a placeholder such as ${file.jarVersion}
                    // is not filled in as NeoForge fills it.
                    LoadingModList.MODS.add(new ModInfo(modId, value));
                }
            }
        }
    }
}
