// Stand-in for AE2's appeng.util.inv.AppEngInternalInventory: slots with stack limits; a
// simulated insert or extract changes nothing.
package appeng.util.inv;

import net.minecraft.world.item.ItemStack;

/**
 * No host is told of changes here, unlike AE2's inventory, which notifies its host.
 */
public class AppEngInternalInventory {
    private final ItemStack[] stacks;
    private final int maxStack;

    public AppEngInternalInventory(int size, int maxStack) {
        this.stacks = new ItemStack[size];
        java.util.Arrays.fill(stacks, ItemStack.EMPTY);
        this.maxStack = maxStack;
    }

    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }

    public void setItemDirect(int slot, ItemStack stack) {
        stacks[slot] = stack;
    }

    /** Returns the remainder that did not fit. */
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack current = stacks[slot];
        // Only items are compared, not components, unlike AE2.
        if (!current.isEmpty() && current.getItem() != stack.getItem()) return stack;
        int limit = Math.min(maxStack, stack.getMaxStackSize());
        int moved = Math.min(stack.getCount(), limit - current.getCount());
        if (moved <= 0) return stack;
        if (!simulate) stacks[slot] = stack.copyWithCount(current.getCount() + moved);
        return stack.copyWithCount(stack.getCount() - moved);
    }

    /** Returns what was taken. */
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack current = stacks[slot];
        int taken = Math.min(amount, current.getCount());
        if (!simulate) stacks[slot] = current.copyWithCount(current.getCount() - taken);
        return current.copyWithCount(taken);
    }
}
