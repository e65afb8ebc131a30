// Stand-in for AE2's appeng.core.definitions.AEBlocks: the inscriber's definition.
package appeng.core.definitions;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public final class AEBlocks {
    public static final ItemLike INSCRIBER = new Item(new Item.Properties());

    private AEBlocks() {}
}
