/*
 * An AE upgrade card item that stacks to one and otherwise keeps the base card's behaviour.
 */
package cn.beldavo.factory.superinscriber.items;

import appeng.items.materials.UpgradeCardItem;

import net.minecraft.world.item.Item;

public class SuperInscriberCard extends UpgradeCardItem {
    public SuperInscriberCard() {
        super(new Item.Properties().stacksTo(1));
    }
}
