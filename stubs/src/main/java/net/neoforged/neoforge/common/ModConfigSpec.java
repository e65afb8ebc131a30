// Stand-in for NeoForge's ModConfigSpec: values keep their defaults until a config file is read;
// the file holds plain "key = value" lines, and a value out of range takes the default.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /** Reads the file when it is there. */
    public void load(Path file) throws IOException {
        // A missing file only leaves the defaults in place, where NeoForge writes a new file from
        // them.
        if (!Files.isRegularFile(file)) return;
        for (String line : Files.readAllLines(file)) {
            int equals = line.indexOf('=');
            if (equals < 0 || line.strip().startsWith("#")) continue;
            String key = line.substring(0, equals).strip(), text = line.substring(equals + 1).strip();
            for (ConfigValue<?> value : values) if (value.path.equals(key)) value.read(text);
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /**
         * The comment is dropped here, while NeoForge attaches it to the next value and writes it
         * into the file.
         */
        public Builder comment(String... comment) {
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            BooleanValue value = new BooleanValue(path, defaultValue);
            values.add(value);
            return value;
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            IntValue value = new IntValue(path, defaultValue, min, max);
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public abstract static class ConfigValue<T> {
        final String path;
        final T defaultValue;
        T value;

        ConfigValue(String path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        abstract void read(String text);

        /**
         * Gives the default before any load, where NeoForge throws IllegalStateException while the
         * config is not loaded.
         */
        public T get() {
            return value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue);
        }

        @Override
        void read(String text) {
            value = text.equals("true") || !text.equals("false") && defaultValue;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        void read(String text) {
            try {
                int read = Integer.parseInt(text);
                value = read < min || read > max ? defaultValue : read;
            } catch (NumberFormatException exception) {
                value = defaultValue;
            }
        }
    }
}
