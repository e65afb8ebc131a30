// Stand-in for NeoForge's net.neoforged.fml.ModContainer: the container the host hands a mod;
// a registered config is read from config/<modid>-<type>.toml.
package net.neoforged.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        try {
            spec.load(Path.of("config", modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml"));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
