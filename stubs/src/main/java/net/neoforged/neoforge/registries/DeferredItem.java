// Stand-in for NeoForge's DeferredItem: a handle bound when the item registry is filled.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class DeferredItem<T extends Item> implements ItemLike, Supplier<T> {
    private final ResourceLocation id;
    private T value;

    DeferredItem(ResourceLocation id) {
        this.id = id;
    }

    /**
     * Bound only by DeferredRegister here; NeoForge's holder looks its value up in the registry.
     */
    void bind(T value) {
        this.value = value;
    }

    public ResourceLocation getId() {
        return id;
    }

    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + id);
        return value;
    }

    @Override
    public Item asItem() {
        return get();
    }
}
