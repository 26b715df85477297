/*
 * Defines a fixed list of hand-crafting recipes whose parts come straight from a player's
 * inventory slots, with no crafting grid. Each Part pairs a match test with a count and an icon.
 * have totals the matching stack sizes across every slot, and canMake checks each part against
 * that total. craft looks the recipe up by id, repeats the check on the server, then shrinks
 * stacks and gives the result.
 */
package com.velvarix.saga;

import com.velvarix.data.VelvaRixData;
import com.velvarix.fish.FishStack;
import com.velvarix.registry.FCItems;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * Expedition crafting: the salvage made useful.
 *
 * <p>Hand-crafting straight from the player's inventory: each recipe lists
 * its parts, and crafting takes them out and hands over the result.
 */
public final class ExpeditionRecipes {

    /** One requirement: a set of acceptable items and how many. */
    public record Part(String key, Predicate<ItemStack> matches, Supplier<ItemStack> icon, int count) {
        /**
         * Builds a part that matches one exact item and leaves the key null, so only hand-built
         * parts such as the fish one carry a label key. The item supplier is resolved only when a
         * stack is tested, so registry objects need not exist when ALL is built.
         */
        static Part of(Supplier<Item> item, int count) {
            return new Part(null, stack -> stack.m_150930_(item.get()), () -> new ItemStack(item.get()), count);
        }
    }

    /** A craftable item: what it yields and what it costs. */
    public record Recipe(String id, Supplier<ItemStack> result, List<Part> parts) {
        /**
         * Each call runs the result supplier again, so every call returns a new stack with the
         * recipe's output count, such as three resin torches.
         */
        public ItemStack sample() { return result.get(); }
    }

    /**
     * byId searches this list in order, so if an id appeared twice, the first entry would win.
     */
    public static final List<Recipe> ALL = List.of(
        new Recipe("flint_knife", () -> new ItemStack(FCItems.FLINT_KNIFE.get()), List.of(
            Part.of(() -> Items.f_42484_, 1),
            Part.of(() -> Items.f_42398_, 1),
            Part.of(FCItems.PLANT_FIBER::get, 1))),
        new Recipe("driftwood_trowel", () -> new ItemStack(FCItems.DRIFTWOOD_TROWEL.get()), List.of(
            Part.of(FCItems.DRIFTWOOD::get, 2),
            Part.of(() -> Items.f_42398_, 1),
            Part.of(FCItems.PLANT_FIBER::get, 1))),
        new Recipe("resin_torch", () -> new ItemStack(FCItems.RESIN_TORCH.get(), 3), List.of(
            Part.of(() -> Items.f_42398_, 2),
            Part.of(FCItems.TIDE_RESIN::get, 1))),
        new Recipe("pry_bar", () -> new ItemStack(FCItems.PRY_BAR.get()), List.of(
            Part.of(FCItems.IRON_SCRAP::get, 3),
            Part.of(FCItems.DRIFTWOOD::get, 1))),
        new Recipe("tide_spyglass", () -> new ItemStack(FCItems.TIDE_SPYGLASS.get()), List.of(
            Part.of(FCItems.TIDE_GLASS::get, 1),
            Part.of(FCItems.IRON_SCRAP::get, 2),
            Part.of(FCItems.DRIFTWOOD::get, 1))),
        new Recipe("sea_chowder", () -> new ItemStack(FCItems.SEA_CHOWDER.get(), 2), List.of(
            Part.of(FCItems.SEASHELL::get, 2),
            Part.of(FCItems.SEA_HERB::get, 2),
            new Part("expedition.velvarix.part.fish", stack -> FishStack.isFish(stack), ExpeditionRecipes::anyFish, 1))),
        // Driftwood split into sticks.
        new Recipe("sticks", () -> new ItemStack(Items.f_42398_, 3), List.of(
            Part.of(FCItems.DRIFTWOOD::get, 1))));

    private ExpeditionRecipes() {}

    /**
     * The icon for the "any fish" part: the first species of the starter
     * location, or the generic fish item if there is none.
     */
    private static ItemStack anyFish() {
        // Uses the generic fish item when there is no starter location or that location has no
        // species. This stack only serves as the part's icon.
        ItemStack fish = VelvaRixData.starterLocation()
            .flatMap(loc -> VelvaRixData.speciesOf(loc).stream().findFirst())
            .map(species -> FishStack.create(species, 1f, 50, 0, "", null))
            .orElseGet(() -> new ItemStack(FCItems.FISH.get()));
        // Replaces the display name with the part's label and turns italics off, so the icon reads
        // as the generic label instead of a species name.
        fish.m_41714_(Component.m_237115_("expedition.velvarix.part.fish")
            .m_130938_(s -> s.m_131155_(false)));
        return fish;
    }

    /**
     * Returns null for an unknown id, and craft then does nothing at all.
     */
    public static Recipe byId(String id) {
        for (Recipe recipe : ALL) if (recipe.id().equals(id)) return recipe;
        return null;
    }

    /** How many of a part the inventory holds. */
    public static int have(Inventory inventory, Part part) {
        // Sums stack sizes rather than slots: two driftwood in one slot and one in another give 3.
        int n = 0;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_41619_() && part.matches().test(stack)) n += stack.m_41613_();
        }
        return n;
    }

    public static boolean canMake(Inventory inventory, Recipe recipe) {
        for (Part part : recipe.parts()) if (have(inventory, part) < part.count()) return false;
        return true;
    }

    /** Consume the parts and hand over the result. Server-authoritative. */
    public static void craft(ServerPlayer player, String recipeId) {
        Recipe recipe = byId(recipeId);
        if (recipe == null) return;
        Inventory inventory = player.m_150109_();
        // When parts are short, the player gets a red action-bar message and nothing is removed.
        if (!canMake(inventory, recipe)) {
            player.m_5661_(
                Component.m_237115_("expedition.velvarix.craft.missing").m_130940_(ChatFormatting.RED), true);
            return;
        }
        // Removal walks the slots in order and stops once the count is met. A part needing 2, with
        // slots holding 1 and 5, takes 1 from each and leaves 4.
        for (Part part : recipe.parts()) {
            int remaining = part.count();
            for (int i = 0; i < inventory.m_6643_() && remaining > 0; i++) {
                ItemStack stack = inventory.m_8020_(i);
                if (stack.m_41619_() || !part.matches().test(stack)) continue;
                int take = Math.min(remaining, stack.m_41613_());
                stack.m_41774_(take);
                remaining -= take;
            }
        }
        // A copy is what gets handed over, while made stays behind to supply the name for the
        // success message.
        ItemStack made = recipe.sample();
        ItemHandlerHelper.giveItemToPlayer(player, made.m_41777_());
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12574_,
            SoundSource.PLAYERS, 0.8f, 1f);
        player.m_5661_(Component.m_237110_("expedition.velvarix.craft.done", new Object[]{made.m_41786_()})
            .m_130940_(ChatFormatting.GREEN), true);

        // Push the inventory changes to the client.
        player.f_36095_.m_38946_();
    }
}
