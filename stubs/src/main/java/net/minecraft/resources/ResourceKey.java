// Stand-in for Minecraft 1.21.1's net.minecraft.resources.ResourceKey: interned, so keys compare by ==.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    /**
     * Only the location is kept, without the registry name that Minecraft's keys also carry.
     */
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation location) {
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registry.location + "/" + location,
                ignored -> new ResourceKey<>(location));
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
        return create(new ResourceKey<>(ResourceLocation.fromNamespaceAndPath("minecraft", "root")), location);
    }

    public ResourceLocation location() {
        return location;
    }
}
