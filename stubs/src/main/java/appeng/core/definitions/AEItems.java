// Stand-in for AE2's appeng.core.definitions.AEItems: the speed card.
package appeng.core.definitions;

import appeng.items.materials.UpgradeCardItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public final class AEItems {
    public static final ItemLike SPEED_CARD = new UpgradeCardItem(new Item.Properties());

    private AEItems() {}
}
