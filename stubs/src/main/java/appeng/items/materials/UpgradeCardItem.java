// Stand-in for AE2's appeng.items.materials.UpgradeCardItem.
package appeng.items.materials;

import net.minecraft.world.item.Item;

public class UpgradeCardItem extends Item {
    public UpgradeCardItem(Properties properties) {
        super(properties);
    }
}
