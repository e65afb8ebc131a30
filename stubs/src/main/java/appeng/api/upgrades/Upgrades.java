// Stand-in for AE2's appeng.api.upgrades.Upgrades: which card fits which machine, and how many.
package appeng.api.upgrades;

import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEItems;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public final class Upgrades {
    private static final Map<Item, Map<Item, Integer>> MAX = new ConcurrentHashMap<>();

    static {
        // AE2's own registration: up to four speed cards in an inscriber.
        add(AEItems.SPEED_CARD, AEBlocks.INSCRIBER, 4);
    }

    private Upgrades() {}

    public static void add(ItemLike upgradeCard, ItemLike upgradableObject, int maxSupported) {
        MAX.computeIfAbsent(upgradeCard.asItem(), ignored -> new ConcurrentHashMap<>())
                .put(upgradableObject.asItem(), maxSupported);
    }

    public static int getMaxInstallable(ItemLike card, ItemLike upgradableObject) {
        return MAX.getOrDefault(card.asItem(), Map.of()).getOrDefault(upgradableObject.asItem(), 0);
    }
}
