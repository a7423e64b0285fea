/*
 * Shows a list of entries as a chest menu, with one named item per slot and the entry's detail as
 * lore. open sizes the container, fills it and opens it for the player. clicked never moves items;
 * instead it passes a clicked entry's action to SubwayScenarioManager.handlePopup.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.scenario.SubwayScenarioManager;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * A read-only popup shown as a chest menu, so that a vanilla client needs no code of ours:
 * one item an entry, named with its label, with its detail as lore.
 */
public final class TensuraListMenu extends ChestMenu {
    /**
     * Slot index equals entry index, which is how clicked finds the entry behind a slot.
     */
    private final List<Entry> entries;

    private TensuraListMenu(int containerId, Inventory inventory, SimpleContainer container, int rows, List<Entry> entries) {
        super(containerId, inventory, container, rows);
        this.entries = entries;
    }

    public static void open(ServerPlayer player, Kind kind, String title, String subtitle, String id, List<Entry> entries) {
        // Rows are the entry count rounded up to a multiple of 9, kept between 1 and 6. For
        // example, 0 entries gives 1 row, 10 entries give (10+8)/9 = 2 rows, and 60 entries give 6
        // rows, so only the first 54 entries are shown.
        int rows = Math.max(1, Math.min(6, (entries.size() + 8) / 9));
        SimpleContainer container = new SimpleContainer(rows * 9);
        for (int slot = 0; slot < Math.min(entries.size(), rows * 9); slot++) {
            Entry entry = entries.get(slot);
            // An icon id that names no registered item falls back to paper.
            ItemStack icon = new ItemStack(BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(entry.icon()))
                    .orElse(Items.PAPER));
            icon.set(DataComponents.CUSTOM_NAME, Component.literal(entry.label()));
            icon.set(DataComponents.LORE, new ItemLore(List.of(Component.literal(entry.detail()))));
            container.setItem(slot, icon);
        }
        // The subtitle is appended after a dash only when it is non-empty.
        player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, viewer) -> new TensuraListMenu(containerId, inventory, container, rows, entries),
                Component.literal(subtitle.isEmpty() ? title : title + " — " + subtitle)));
    }

    /** Nothing can be taken out; an entry with an action hands it on and closes the popup unless another opened. */
    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Clicks outside the container (negative ids), on empty slots, or on the player's
        // inventory slots (which come after the container slots) are ignored. Because
        // super.clicked is never called, no click type moves an item.
        if (slotId < 0 || slotId >= entries.size() || !(player instanceof ServerPlayer serverPlayer)) return;
        String action = entries.get(slotId).action();
        if ("noop".equals(action)) return;
        SubwayScenarioManager.handlePopup(serverPlayer, action);
        if (serverPlayer.containerMenu == this) serverPlayer.closeContainer();
    }

    public enum Kind {
        SCENARIO_POPUP
    }

    /**
     * An action of "noop" marks an entry that only displays information.
     */
    public record Entry(String label, String detail, String action, String icon) {
    }
}
