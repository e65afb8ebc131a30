/*
 * Replaces the inscriber's tick logic by injecting at the head of tickingRequest and always
 * setting a return value, so the original body never runs. While smashing, each tick advances
 * finalStep: step 8 delivers the craft and step 16 ends the smash. Otherwise, while craft work
 * exists, power buys processing time, and reaching the maximum starts a smash. With the super card
 * installed, steps advance four times faster and step 8 crafts repeatedly.
 */
package cn.beldavo.factory.superinscriber.mixin;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.IGridNode;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.energy.IEnergySource;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.blockentity.AEBaseBlockEntity;
import appeng.blockentity.misc.InscriberBlockEntity;
import appeng.core.definitions.AEItems;
import appeng.recipes.handlers.InscriberProcessType;
import appeng.recipes.handlers.InscriberRecipe;
import appeng.util.inv.AppEngInternalInventory;

import cn.beldavo.factory.superinscriber.Superinscriber;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(InscriberBlockEntity.class)
public abstract class MixinInscriberBlockEntity{

    /**
     * Shadowed members alias the real inscriber's fields and methods, so reads and writes here
     * change its actual state.
     */
    @Shadow int finalStep;
    @Shadow AppEngInternalInventory topItemHandler;
    @Shadow AppEngInternalInventory bottomItemHandler;
    @Shadow AppEngInternalInventory sideItemHandler;
    @Shadow IUpgradeInventory upgrades;

    @Shadow abstract boolean isSmash();
    @Shadow abstract void setSmash(boolean smash);
    @Shadow @Nullable abstract InscriberRecipe getTask();
    @Shadow abstract void setProcessingTime(int processingTime);

    @Shadow abstract boolean hasCraftWork();

    @Shadow abstract boolean pushOutResult();

    @Shadow abstract boolean hasAutoExportWork();

    @Inject(method = "tickingRequest",at = @At("HEAD"), cancellable = true)
    public void tickingRequest(IGridNode node, int ticksSinceLastCall, CallbackInfoReturnable<TickRateModulation> cir) {

        if (isSmash()) {
            // Rechecked on every smashing tick, so the card affects both the step size and whether
            // the craft loop repeats.
            boolean hasSuperCard = this.upgrades.isInstalled(Superinscriber.SUPER_CARD);
            if(hasSuperCard){
                // From 0, steps of 4 reach 8 on the second tick and 16 on the fourth; single steps
                // need eight and sixteen ticks.
                this.finalStep += 4;
            }else {
                ++this.finalStep;
            }

            if (this.finalStep == 8) {
                InscriberRecipe recipe = this.getTask();
                if (recipe != null) {
                    ItemStack outputCopy = recipe.getResultItem().copy();
                    // With the super card, keep crafting while the inputs last and the output slot takes more
                    do{
                        // Simulated first: a non-empty remainder means the output slot cannot take the
                        // whole result, so nothing is inserted or consumed.
                        if (!this.sideItemHandler.insertItem(1, outputCopy, true).isEmpty()) {
                            break;
                        }
                        this.sideItemHandler.insertItem(1, outputCopy, false);
                        this.setProcessingTime(0);
                        // Press recipes also use up the top and bottom slots; every recipe takes
                        // one item from side slot 0 and outputs to side slot 1.
                        if (recipe.getProcessType() == InscriberProcessType.PRESS) {
                            this.topItemHandler.extractItem(0, 1, false);
                            this.bottomItemHandler.extractItem(0, 1, false);
                        }
                        // The loop condition re-queries getTask, so another craft starts only
                        // while the remaining inputs still match a recipe.
                        this.sideItemHandler.extractItem(0, 1, false);
                    }while (hasSuperCard && this.getTask() != null);
                }

                ((AEBaseBlockEntity)(Object)this).saveChanges();
            } else if (this.finalStep == 16) {
                // Clearing the flag and counter lets the next tick resume accumulating processing
                // time.
                this.finalStep = 0;
                this.setSmash(false);
                ((AEBaseBlockEntity)(Object)this).markForUpdate();
            }
        } else if (this.hasCraftWork()) {
            ((InscriberBlockEntity)(Object)this).getMainNode().ifPresent((grid) -> {
                IEnergyService energyService = grid.getEnergyService();
                IEnergySource energySource = (InscriberBlockEntity)(Object)this;
                // Speed cards set progress per tick: none gives 2, then 3, 5, 10 and 50 for one to
                // four cards.
                int speedFactor = switch (this.upgrades.getInstalledUpgrades(AEItems.SPEED_CARD)) {
                    case 1 -> 3;
                    case 2 -> 5;
                    case 3 -> 10;
                    case 4 -> 50;
                    default -> 2;
                };

                int powerConsumption = 10 * speedFactor;
                // A simulated extraction counts as enough when it comes within 0.01 of the cost;
                // for 50 AE, anything above 49.99 passes.
                double powerThreshold = powerConsumption - 0.01;
                // The machine's own buffer is tried first; if it cannot cover the full cost, the
                // grid is asked instead and energySource switches to it.
                double powerReq = ((InscriberBlockEntity)(Object)this).extractAEPower(powerConsumption, Actionable.SIMULATE, PowerMultiplier.CONFIG);
                if (powerReq <= powerThreshold) {
                    energySource = energyService;
                    powerReq = energyService.extractAEPower(powerConsumption, Actionable.SIMULATE, PowerMultiplier.CONFIG);
                }

                if (powerReq > powerThreshold) {
                    energySource.extractAEPower(powerConsumption, Actionable.MODULATE, PowerMultiplier.CONFIG);
                    // The real extraction uses whichever source passed the simulation; without
                    // enough power the tick adds no progress.
                    this.setProcessingTime(((InscriberBlockEntity)(Object)this).getProcessingTime() + speedFactor);
                }

            });
            // Time over the maximum is clamped. A smash then starts only if the output slot takes
            // the whole result; otherwise this check repeats every tick.
            if (((InscriberBlockEntity)(Object)this).getProcessingTime() > ((InscriberBlockEntity)(Object)this).getMaxProcessingTime()) {
                this.setProcessingTime(((InscriberBlockEntity)(Object)this).getMaxProcessingTime());
                InscriberRecipe recipe = this.getTask();
                if (recipe != null) {
                    ItemStack outputCopy = recipe.getResultItem().copy();
                    if (this.sideItemHandler.insertItem(1, outputCopy, true).isEmpty()) {
                        this.setSmash(true);
                        this.finalStep = 0;
                        ((InscriberBlockEntity)(Object)this).markForUpdate();
                    }
                }
            }
        }

        // Pushing out a result keeps the machine on the urgent tick rate.
        if (this.pushOutResult()) {
            cir.setReturnValue( TickRateModulation.URGENT);
        }else{
            // Pending craft work keeps it urgent, export work alone slows it, and otherwise it
            // sleeps.
            cir.setReturnValue(this.hasCraftWork() ? TickRateModulation.URGENT : (this.hasAutoExportWork() ? TickRateModulation.SLOWER : TickRateModulation.SLEEP));
        }
    }
}
