/*
 * Registers a single item, an upgrade card, and hooks it into Applied Energistics. The constructor
 * attaches the item register and two listeners to the mod event bus. Common setup then declares
 * the card an inscriber upgrade, and the creative-tab listener lists it in the AE main tab. Other
 * code tests for SUPER_CARD when checking whether the card is installed.
 */
package cn.beldavo.factory.superinscriber;

import appeng.api.ids.AECreativeTabIds;
import appeng.api.upgrades.Upgrades;
import appeng.core.definitions.AEBlocks;

import cn.beldavo.factory.superinscriber.items.SuperInscriberCard;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

@Mod(Superinscriber.MODID)
public class Superinscriber {
    public static final String MODID = "superinscriber";
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);

    /**
     * The holder resolves to the card only once ITEMS has been attached to the mod bus in the
     * constructor.
     */
    public static final DeferredItem<SuperInscriberCard> SUPER_CARD = ITEMS.register("superinscriber", SuperInscriberCard::new);

    public Superinscriber(IEventBus modEventBus, ModContainer modContainer) {
        modEventBus.addListener(this::commonSetup);
        ITEMS.register(modEventBus);
        modEventBus.addListener(this::addCreative);
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        // Queued with enqueueWork instead of run on the event directly; the final argument allows
        // at most one card per inscriber.
        event.enqueueWork(() -> Upgrades.add(SUPER_CARD, AEBlocks.INSCRIBER, 1));
    }

    private void addCreative(BuildCreativeModeTabContentsEvent event) {
        // Only the AE main tab receives the card.
        if(event.getTabKey() == AECreativeTabIds.MAIN)
            event.accept(SUPER_CARD);
    }
}
