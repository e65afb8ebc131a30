/*
 * Drives the Superinscriber mod outside a game. It boots the mod on a fresh bus, fires item
 * registration and common setup, and checks which creative tabs receive its card. It then builds
 * an inscriber from two hand-made recipes, loads one recipe's inputs, installs speed cards and
 * optionally the mod's card, and ticks it until it sleeps or 2000 ticks pass. Energy comes from a
 * stub grid sharing one counter, or from a buffer topped up each tick. Item names live in a map
 * only so leftovers and output print readably.
 */
package cn.beldavo.factory.example;

import appeng.api.config.Actionable;
import appeng.api.ids.AECreativeTabIds;
import appeng.api.networking.IGrid;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.blockentity.misc.InscriberBlockEntity;
import appeng.core.definitions.AEItems;
import appeng.recipes.handlers.InscriberProcessType;
import appeng.recipes.handlers.InscriberRecipe;

import cn.beldavo.factory.superinscriber.Superinscriber;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * 001: the host's part. Arguments: PRESS|INSCRIBE, input sets, speed cards (0-4), card (true|false),
 * power (buffer|grid|none).
 */
public final class SuperinscriberExample {
    public static void main(String[] args) {
        IEventBus modBus = BusBuilder.builder().build();
        // Constructed before the events below are posted, so anything it subscribes to modBus
        // during construction hears them.
        new Superinscriber(modBus, new ModContainer(Superinscriber.MODID));
        modBus.post(new RegisterEvent(Registries.ITEM));
        modBus.post(new FMLCommonSetupEvent());
        System.out.println("registered " + Superinscriber.SUPER_CARD.getId() + ", stack size "
                + new ItemStack(Superinscriber.SUPER_CARD).getMaxStackSize());
        ResourceKey<CreativeModeTab> other = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                ResourceLocation.fromNamespaceAndPath("minecraft", "ingredients"));
        // Posts a contents event for the AE main tab and for a vanilla tab; an empty entry list
        // means nothing from this mod was added to that tab.
        for (ResourceKey<CreativeModeTab> tab : List.of(AECreativeTabIds.MAIN, other)) {
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(tab);
            modBus.post(event);
            System.out.println("tab " + tab.location() + ": " + (event.getEntries().isEmpty() ? "nothing from this mod"
                    : event.getEntries().size() + " card(s)"));
        }

        // Defaults are PRESS, 3 sets, 4 speed cards, no super card and grid power; the type is
        // upper-cased, and any value other than PRESS takes the inscribe branch.
        String type = args.length > 0 ? args[0].toUpperCase() : "PRESS";
        int sets = args.length > 1 ? Integer.parseInt(args[1]) : 3;
        int speedCards = args.length > 2 ? Integer.parseInt(args[2]) : 4;
        // A missing or non-true card argument gives false, since parseBoolean only accepts true.
        boolean card = args.length > 3 && Boolean.parseBoolean(args[3]);
        String power = args.length > 4 ? args[4] : "grid";

        Map<Item, String> names = new LinkedHashMap<>();
        Item press = item(names, "logic press"), gold = item(names, "gold"), logic = item(names, "printed logic");
        Item silicon = item(names, "printed silicon"), redstone = item(names, "redstone"), processor = item(names, "processor");
        // Gold inscribed under a logic press gives printed logic; redstone pressed between printed
        // logic and printed silicon gives a processor, matching the slots loaded below.
        List<InscriberRecipe> recipes = List.of(
                new InscriberRecipe(gold, new ItemStack(logic), press, null, InscriberProcessType.INSCRIBE),
                new InscriberRecipe(redstone, new ItemStack(processor), logic, silicon, InscriberProcessType.PRESS));
        // A one-element array lets the energy lambda change the remaining grid power; grid mode
        // starts with 1,000,000, the other modes with 0.
        double[] gridPower = {power.equals("grid") ? 1_000_000 : 0};
        // Hands out at most what is left and deducts only on MODULATE, so a simulated request for
        // 500 with 300 left returns 300 and leaves 300.
        IEnergyService energy = (amount, mode, multiplier) -> {
            double taken = Math.min(gridPower[0], amount);
            if (mode == Actionable.MODULATE) gridPower[0] -= taken;
            return taken;
        };
        IGrid grid = () -> energy;
        InscriberBlockEntity inscriber = new InscriberBlockEntity(grid, recipes);
        // PRESS puts sets of each of three inputs in place; INSCRIBE puts one press on top, not
        // multiplied by sets, and sets of gold in the middle.
        if (type.equals("PRESS")) {
            inscriber.topItemHandler.setItemDirect(0, new ItemStack(logic, sets));
            inscriber.bottomItemHandler.setItemDirect(0, new ItemStack(silicon, sets));
            inscriber.sideItemHandler.setItemDirect(0, new ItemStack(redstone, sets));
        } else {
            inscriber.topItemHandler.setItemDirect(0, new ItemStack(press));
            inscriber.sideItemHandler.setItemDirect(0, new ItemStack(gold, sets));
        }
        inscriber.getUpgrades().addItems(new ItemStack(AEItems.SPEED_CARD, speedCards));
        if (card) inscriber.getUpgrades().addItems(new ItemStack(Superinscriber.SUPER_CARD));
        // A spare inscriber tests, apart from the working one, whether one card and then a second
        // fit; an empty leftover from addItems is printed as fitting.
        InscriberBlockEntity spare = new InscriberBlockEntity(grid, recipes);
        for (String which : List.of("first", "second")) {
            System.out.println(which + " card fits an inscriber: "
                    + spare.getUpgrades().addItems(new ItemStack(Superinscriber.SUPER_CARD)).isEmpty());
        }
        System.out.println(type + " x" + sets + ", speed cards " + speedCards + ", super card " + card + ", power " + power);

        TickRateModulation rate = TickRateModulation.URGENT;
        // Ends when the inscriber asks to sleep or after 2000 ticks, whichever comes first, so a
        // stalled run still stops.
        for (int tick = 1; rate != TickRateModulation.SLEEP && tick <= 2000; tick++) {
            // Buffer mode pushes 1600 into the inscriber every tick, since the stub grid then
            // holds 0.
            if (power.equals("buffer")) inscriber.injectAEPower(1600, Actionable.MODULATE);
            rate = inscriber.tickingRequest(null, 1);
            System.out.println("tick " + tick + ": progress " + inscriber.getProcessingTime() + "/"
                    + inscriber.getMaxProcessingTime() + ", press " + (inscriber.isSmash() ? "down" : "up") + ", " + rate);
        }
        System.out.println("left: top " + describe(names, inscriber.topItemHandler.getStackInSlot(0))
                + ", bottom " + describe(names, inscriber.bottomItemHandler.getStackInSlot(0))
                + ", middle " + describe(names, inscriber.sideItemHandler.getStackInSlot(0)));
        // The finished item is read from slot 1 of the side handler.
        System.out.println("made: " + describe(names, inscriber.sideItemHandler.getStackInSlot(1)));
    }

    private static Item item(Map<Item, String> names, String name) {
        Item item = new Item(new Item.Properties());
        names.put(item, name);
        return item;
    }

    private static String describe(Map<Item, String> names, ItemStack stack) {
        // An item missing from the names map would print as null.
        return stack.isEmpty() ? "nothing" : stack.getCount() + " " + names.get(stack.getItem());
    }
}
