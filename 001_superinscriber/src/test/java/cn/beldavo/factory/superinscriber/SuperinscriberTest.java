/*
 * Tests the Superinscriber upgrade card against an InscriberBlockEntity whose grid is built from
 * lambdas. Before any test, the mod is constructed on a private event bus, and that bus gets the
 * item registration event and then the common setup event. Each test builds an inscriber with
 * inscriber(), fills it with load() or by setting slots directly, and drives it through
 * tickingRequest. It then checks tick counts, output and leftover stacks, the ticking mode
 * returned, and the energy drawn from gridPower. Energy tests reset gridPower, because the grid
 * lambda reads and writes that field.
 */
package cn.beldavo.factory.superinscriber;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.config.Actionable;
import appeng.api.ids.AECreativeTabIds;
import appeng.api.networking.IGrid;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.blockentity.misc.InscriberBlockEntity;
import appeng.core.definitions.AEItems;
import appeng.recipes.handlers.InscriberProcessType;
import appeng.recipes.handlers.InscriberRecipe;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SuperinscriberTest {
    /**
     * Shared by every test: the mod's constructor subscribes to this bus, so creative-tab events
     * posted later in a test reach the same listeners.
     */
    private static final IEventBus BUS = BusBuilder.builder().build();
    /**
     * Bare items that exist only to fill the two recipes below; PROCESSOR is what the PRESS recipe
     * puts into side slot 1.
     */
    private static final Item PRESS = new Item(new Item.Properties()), GOLD = new Item(new Item.Properties()),
            LOGIC = new Item(new Item.Properties()), SILICON = new Item(new Item.Properties()),
            REDSTONE = new Item(new Item.Properties()), PROCESSOR = new Item(new Item.Properties());
    /**
     * GOLD under a PRESS on top is inscribed into LOGIC with no bottom input, while REDSTONE
     * between LOGIC on top and SILICON below is pressed into PROCESSOR. inscribeKeepsThePress
     * shows that the INSCRIBE type leaves the top item in place, while PRESS consumes top and
     * bottom.
     */
    private static final List<InscriberRecipe> RECIPES = List.of(
            new InscriberRecipe(GOLD, new ItemStack(LOGIC), PRESS, null, InscriberProcessType.INSCRIBE),
            new InscriberRecipe(REDSTONE, new ItemStack(PROCESSOR), LOGIC, SILICON, InscriberProcessType.PRESS));
    /**
     * A one-element array so the energy lambda can change it. As an instance field it starts at
     * 1,000,000 in each test instance, and the loop in eachSpeedCardCount… resets it on every
     * pass.
     */
    private final double[] gridPower = {1_000_000};

    @BeforeAll
    static void startMod() {
        // The events are posted in registration-then-setup order after the mod has subscribed, so
        // SUPER_CARD is registered before any test reads it.
        new Superinscriber(BUS, new ModContainer(Superinscriber.MODID));
        BUS.post(new RegisterEvent(Registries.ITEM));
        BUS.post(new FMLCommonSetupEvent());
    }

    private InscriberBlockEntity inscriber(int speedCards, boolean card) {
        // Grants min(available, requested) and deducts only on MODULATE, so SIMULATE queries leave
        // the grid untouched; with 5 available and 20 requested it returns 5 and gridPower drops
        // to 0.
        IEnergyService energy = (amount, mode, multiplier) -> {
            double taken = Math.min(gridPower[0], amount);
            if (mode == Actionable.MODULATE) gridPower[0] -= taken;
            return taken;
        };
        IGrid network = () -> energy;
        InscriberBlockEntity inscriber = new InscriberBlockEntity(network, RECIPES);
        // Speed cards go in first, so the card test can add its super card to an inscriber that
        // already has its speed cards.
        inscriber.getUpgrades().addItems(new ItemStack(AEItems.SPEED_CARD, speedCards));
        if (card) inscriber.getUpgrades().addItems(new ItemStack(Superinscriber.SUPER_CARD));
        return inscriber;
    }

    /**
     * Each of the three slots gets `sets` items, one of each per PRESS craft.
     */
    private static void load(InscriberBlockEntity inscriber, int sets) {
        inscriber.topItemHandler.setItemDirect(0, new ItemStack(LOGIC, sets));
        inscriber.bottomItemHandler.setItemDirect(0, new ItemStack(SILICON, sets));
        inscriber.sideItemHandler.setItemDirect(0, new ItemStack(REDSTONE, sets));
    }

    /** Ticks until the press has come down and crafted; returns the number of ticks. */
    private static int tickUntilCrafted(InscriberBlockEntity inscriber) {
        // Takes the current output count as a baseline, so a craft is detected even when slot 1
        // starts non-empty, as in the bulk test with 62 already there.
        int made = inscriber.sideItemHandler.getStackInSlot(1).getCount();
        // The loop gives up after 499 ticks and returns -1, so a test expecting a tick count fails
        // instead of hanging.
        for (int tick = 1; tick < 500; tick++) {
            inscriber.tickingRequest(null, 1);
            if (inscriber.sideItemHandler.getStackInSlot(1).getCount() != made) return tick;
        }
        return -1;
    }

    @Test
    void cardIsRegisteredWithStackSizeOne() {
        assertEquals("superinscriber:superinscriber", Superinscriber.SUPER_CARD.getId().toString());
        assertEquals(1, new ItemStack(Superinscriber.SUPER_CARD).getMaxStackSize());
    }

    @Test
    void cardIsListedOnlyInTheMainAe2Tab() {
        // One event is for the main AE2 tab and one is for the vanilla ingredients tab; the card's
        // listener must add exactly one entry to the first and nothing to the second.
        BuildCreativeModeTabContentsEvent main = new BuildCreativeModeTabContentsEvent(AECreativeTabIds.MAIN);
        BuildCreativeModeTabContentsEvent other = new BuildCreativeModeTabContentsEvent(ResourceKey.create(
                Registries.CREATIVE_MODE_TAB, ResourceLocation.fromNamespaceAndPath("minecraft", "ingredients")));
        BUS.post(main);
        BUS.post(other);
        assertEquals(1, main.getEntries().size());
        assertTrue(main.getEntries().get(0).is(Superinscriber.SUPER_CARD.get()));
        assertTrue(other.getEntries().isEmpty());
    }

    @Test
    void atMostOneCardFitsAnInscriber() {
        InscriberBlockEntity inscriber = inscriber(0, true);
        assertTrue(inscriber.getUpgrades().isInstalled(Superinscriber.SUPER_CARD));
        // addItems returns what did not fit, so a non-empty remainder means the second card was
        // rejected.
        assertFalse(inscriber.getUpgrades().addItems(new ItemStack(Superinscriber.SUPER_CARD)).isEmpty());
    }

    @Test
    void cardCraftsEverySetInOnePressThatComesDownAfterTwoTicks() {
        // Four speed cards give a step of 50. With the card installed, all three loaded sets come
        // out of the one press that follows.
        InscriberBlockEntity inscriber = inscriber(4, true);
        load(inscriber, 3);
        assertEquals(7, tickUntilCrafted(inscriber)); // 5 ticks of progress at 50 (past 200), then 2 press ticks
        assertEquals(3, inscriber.sideItemHandler.getStackInSlot(1).getCount());
        assertTrue(inscriber.sideItemHandler.getStackInSlot(0).isEmpty());
        assertTrue(inscriber.topItemHandler.getStackInSlot(0).isEmpty());
        // The tick after the craft still reports URGENT because the press animation is running;
        // the next one has no work and sleeps.
        assertEquals(TickRateModulation.URGENT, inscriber.tickingRequest(null, 1)); // the press is still down
        assertEquals(TickRateModulation.SLEEP, inscriber.tickingRequest(null, 1));
        assertFalse(inscriber.isSmash());
    }

    @Test
    void withoutTheCardOnePressCraftsOnceAfterEightTicks() {
        InscriberBlockEntity inscriber = inscriber(4, false);
        load(inscriber, 3);
        // 13 ticks means the same 5 ticks of progress, followed by 8 press ticks instead of 2.
        assertEquals(13, tickUntilCrafted(inscriber));
        assertEquals(1, inscriber.sideItemHandler.getStackInSlot(1).getCount());
        // Only one set is consumed: the side and bottom slots go from 3 to 2.
        assertEquals(2, inscriber.sideItemHandler.getStackInSlot(0).getCount());
        assertEquals(2, inscriber.bottomItemHandler.getStackInSlot(0).getCount());
    }

    @Test
    void bulkCraftingStopsWhenTheOutputSlotIsFull() {
        InscriberBlockEntity inscriber = inscriber(4, true);
        load(inscriber, 5);
        // Two free places remain below the 64 stack limit, so of the 5 loaded sets only 2 are
        // crafted, leaving 3 in the side and top slots.
        inscriber.sideItemHandler.setItemDirect(1, new ItemStack(PROCESSOR, 62));
        tickUntilCrafted(inscriber);
        assertEquals(64, inscriber.sideItemHandler.getStackInSlot(1).getCount());
        assertEquals(3, inscriber.sideItemHandler.getStackInSlot(0).getCount());
        assertEquals(3, inscriber.topItemHandler.getStackInSlot(0).getCount());
    }

    @Test
    void inscribeKeepsThePress() {
        InscriberBlockEntity inscriber = inscriber(4, true);
        inscriber.topItemHandler.setItemDirect(0, new ItemStack(PRESS));
        // Both GOLD items become LOGIC in side slot 1, and the single PRESS stays in the top slot.
        inscriber.sideItemHandler.setItemDirect(0, new ItemStack(GOLD, 2));
        tickUntilCrafted(inscriber);
        assertEquals(2, inscriber.sideItemHandler.getStackInSlot(1).getCount());
        assertEquals(1, inscriber.topItemHandler.getStackInSlot(0).getCount());
    }

    @Test
    void eachSpeedCardCountSetsTheStepAndTheGridPaysTenAePerStep() {
        // The step per tick, indexed by speed-card count 0 to 4; each step costs 10 AE, so 2 cards
        // mean a step of 5 and 50 AE taken from the grid.
        int[] steps = {2, 3, 5, 10, 50};
        for (int cards = 0; cards <= 4; cards++) {
            gridPower[0] = 1_000_000;
            InscriberBlockEntity inscriber = inscriber(cards, false);
            load(inscriber, 1);
            assertEquals(TickRateModulation.URGENT, inscriber.tickingRequest(null, 1));
            assertEquals(steps[cards], inscriber.getProcessingTime());
            assertEquals(1_000_000 - 10.0 * steps[cards], gridPower[0]);
        }
    }

    @Test
    void ownBufferPaysFirstAndNoPowerMeansNoProgress() {
        InscriberBlockEntity inscriber = inscriber(0, false);
        load(inscriber, 1);
        // 25 AE in the inscriber's own buffer covers the 20 AE of a 2-step tick. The grid stays at
        // 1,000,000 and 5 AE are left in the buffer.
        inscriber.injectAEPower(25, Actionable.MODULATE);
        inscriber.tickingRequest(null, 1);
        assertEquals(2, inscriber.getProcessingTime());
        assertEquals(1_000_000, gridPower[0]);
        assertEquals(5, inscriber.extractAEPower(100, Actionable.SIMULATE, appeng.api.config.PowerMultiplier.CONFIG));

        // Here the buffer and the grid hold 5 AE each, 10 in all, short of the 20 needed. No
        // progress is made, neither source is drained, and the ticker still asks for URGENT.
        gridPower[0] = 5;
        InscriberBlockEntity starved = inscriber(0, false);
        load(starved, 1);
        starved.injectAEPower(5, Actionable.MODULATE);
        assertEquals(TickRateModulation.URGENT, starved.tickingRequest(null, 1));
        assertEquals(0, starved.getProcessingTime());
        assertEquals(5, gridPower[0]);
        assertEquals(5, starved.extractAEPower(100, Actionable.SIMULATE, appeng.api.config.PowerMultiplier.CONFIG));
    }

    @Test
    void sleepsWithoutWork() {
        // An inscriber with no inputs has nothing to do and returns SLEEP on its first tick.
        assertEquals(TickRateModulation.SLEEP, inscriber(0, false).tickingRequest(null, 1));
    }
}
