// Stand-in for AE2's appeng.api.upgrades.IUpgradeInventory: a machine's upgrade slots.
package appeng.api.upgrades;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public interface IUpgradeInventory {
    boolean isInstalled(ItemLike upgradeCard);

    int getInstalledUpgrades(ItemLike upgradeCard);

    /** Returns what did not fit. */
    ItemStack addItems(ItemStack stack);

    /** AE2's machine upgrade inventory: each card up to the limit that Upgrades holds for the machine. */
    static IUpgradeInventory forMachine(ItemLike machine, int slots) {
        // Cards can only be added here, since this stub has no way to take one out, unlike AE2's
        // upgrade inventory, whose slots can be emptied.
        List<ItemStack> cards = new ArrayList<>();
        return new IUpgradeInventory() {
            @Override
            public boolean isInstalled(ItemLike upgradeCard) {
                return getInstalledUpgrades(upgradeCard) > 0;
            }

            @Override
            public int getInstalledUpgrades(ItemLike upgradeCard) {
                return (int) cards.stream().filter(card -> card.is(upgradeCard.asItem())).count();
            }

            @Override
            public ItemStack addItems(ItemStack stack) {
                int room = Math.min(slots - cards.size(), Upgrades.getMaxInstallable(stack.getItem(), machine)
                        - getInstalledUpgrades(stack.getItem()));
                int moved = Math.max(0, Math.min(room, stack.getCount()));
                for (int i = 0; i < moved; i++) cards.add(stack.copyWithCount(1));
                return stack.copyWithCount(stack.getCount() - moved);
            }
        };
    }
}
