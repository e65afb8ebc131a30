// Stand-in for AE2's appeng.blockentity.misc.InscriberBlockEntity: the members the mixin shadows
// and calls, with its own power buffer, its grid node and the recipes of its level. No world.
package appeng.blockentity.misc;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.energy.IEnergySource;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.blockentity.AEBaseBlockEntity;
import appeng.core.definitions.AEBlocks;
import appeng.recipes.handlers.InscriberRecipe;
import appeng.util.inv.AppEngInternalInventory;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class InscriberBlockEntity extends AEBaseBlockEntity implements IEnergySource {
    private static final int MAX_PROCESSING_STEPS = 200;
    private static final double MAX_POWER = 1600;

    public final AppEngInternalInventory topItemHandler = new AppEngInternalInventory(1, 64);
    public final AppEngInternalInventory bottomItemHandler = new AppEngInternalInventory(1, 64);
    public final AppEngInternalInventory sideItemHandler = new AppEngInternalInventory(2, 64);
    public final IUpgradeInventory upgrades = IUpgradeInventory.forMachine(AEBlocks.INSCRIBER, 5);
    private final IManagedGridNode mainNode;
    private final List<InscriberRecipe> recipes;
    private int finalStep;
    private int processingTime;
    private boolean smash;
    private double storedPower;

    public InscriberBlockEntity(IGrid grid, List<InscriberRecipe> recipes) {
        this.mainNode = action -> {
            action.accept(grid);
            return true;
        };
        this.recipes = recipes;
    }

    public IManagedGridNode getMainNode() {
        return mainNode;
    }

    public IUpgradeInventory getUpgrades() {
        return upgrades;
    }

    /** Fills the machine's own buffer; returns what did not fit. */
    public double injectAEPower(double amt, Actionable mode) {
        double stored = Math.min(MAX_POWER, storedPower + amt);
        double overflow = storedPower + amt - stored;
        if (mode == Actionable.MODULATE) storedPower = stored;
        return overflow;
    }

    @Override
    public double extractAEPower(double amt, Actionable mode, PowerMultiplier usePowerMultiplier) {
        double extracted = Math.min(storedPower, usePowerMultiplier.multiply(amt));
        if (mode == Actionable.MODULATE) storedPower -= extracted;
        return usePowerMultiplier.divide(extracted);
    }

    public boolean isSmash() {
        return smash;
    }

    public void setSmash(boolean smash) {
        this.smash = smash;
    }

    public int getProcessingTime() {
        return processingTime;
    }

    public int getMaxProcessingTime() {
        return MAX_PROCESSING_STEPS;
    }

    private void setProcessingTime(int processingTime) {
        this.processingTime = processingTime;
    }

    @Nullable
    public InscriberRecipe getTask() {
        for (InscriberRecipe recipe : recipes) {
            if (recipe.matches(topItemHandler.getStackInSlot(0), bottomItemHandler.getStackInSlot(0),
                    sideItemHandler.getStackInSlot(0))) return recipe;
        }
        return null;
    }

    /** A press that is down is craft work too: the mixin's smash steps need ticks until it comes up. */
    private boolean hasCraftWork() {
        if (smash) return true;
        InscriberRecipe task = getTask();
        return task != null && sideItemHandler.insertItem(1, task.getResultItem().copy(), true).isEmpty();
    }

    /** With no world there is no neighbour to push results out to. */
    private boolean pushOutResult() {
        return false;
    }

    private boolean hasAutoExportWork() {
        return false;
    }

    /** AE2's own tick; the mixin replaces this body. */
    public TickRateModulation tickingRequest(IGridNode node, int ticksSinceLastCall) {
        throw new UnsupportedOperationException("AE2's own inscriber tick is not part of the stand-in");
    }
}
