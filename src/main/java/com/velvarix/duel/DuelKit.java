/*
 * Swaps a player's inventory for a tiered duel kit and back. equip saves every non-empty inventory
 * slot into a list under the player's persistent data, empties those slots and fills in tagged kit
 * items. restore clears the kit and puts the saved stacks back. The saved list doubles as a flag:
 * equip does nothing while it exists, and restore only returns items when it does.
 */
package com.velvarix.duel;

import com.velvarix.combat.Realm;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.items.ItemHandlerHelper;

final class DuelKit {

    private static final String STASH = "velvarix_duel_stash";

    private static final String KIT = "VelvarixDuelKit";

    private DuelKit() {}

    /**
     * Creates the nested PlayerPersisted compound on first use, and the stash lives inside it.
     */
    private static CompoundTag persisted(Player p) {
        CompoundTag root = p.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }

    static String tierId(int tier) {
        return tier <= 1 ? "leather" : tier >= 3 ? "netherite" : "iron";
    }

    static void equip(ServerPlayer p, int tier) {
        CompoundTag persisted = persisted(p);
        // An existing stash means the kit is already on, so returning here keeps kit items from
        // overwriting the saved ones.
        if (persisted.m_128441_(STASH)) return;

        Inventory inventory = p.m_150109_();

        ListTag stash = new ListTag();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_41619_()) continue;
            CompoundTag entry = new CompoundTag();
            // Each entry keeps its slot index so restore can put the stack back in place.
            entry.m_128405_("Slot", slot);
            entry.m_128365_("Item", stack.m_41739_(new CompoundTag()));
            stash.add(entry);
            inventory.m_6836_(slot, ItemStack.f_41583_);
        }
        persisted.m_128365_(STASH, stash);

        // Armour picks a set only for tiers 1 and 3, while the sword uses ranges. So tier 0 gets
        // the default armour with the tier-1 sword.
        Item[] armour = switch (tier) {
            case 1 -> new Item[]{Items.f_42407_, Items.f_42408_, Items.f_42462_, Items.f_42463_};
            case 3 -> new Item[]{Items.f_42480_, Items.f_42481_, Items.f_42482_, Items.f_42483_};
            default -> new Item[]{Items.f_42468_, Items.f_42469_, Items.f_42470_, Items.f_42471_};
        };
        Item sword = tier <= 1 ? Items.f_42425_ : tier >= 3 ? Items.f_42393_ : Items.f_42383_;

        p.m_8061_(EquipmentSlot.HEAD, mark(charm(new ItemStack(armour[0]), true)));
        p.m_8061_(EquipmentSlot.CHEST, mark(charm(new ItemStack(armour[1]), true)));
        p.m_8061_(EquipmentSlot.LEGS, mark(charm(new ItemStack(armour[2]), true)));
        p.m_8061_(EquipmentSlot.FEET, mark(charm(new ItemStack(armour[3]), true)));

        inventory.m_6836_(0, mark(charm(new ItemStack(sword), false)));
        inventory.m_6836_(1, mark(new ItemStack(Items.f_42411_)));
        inventory.m_6836_(2, mark(healing()));
        inventory.m_6836_(3, mark(healing()));
        inventory.m_6836_(4, mark(new ItemStack(Items.f_42580_, 16)));
        inventory.m_6836_(9, mark(new ItemStack(Items.f_42412_, 32)));

        p.f_36095_.m_38946_();
    }

    private static ItemStack healing() {
        return PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43581_);
    }

    private static ItemStack charm(ItemStack stack, boolean armour) {
        if (armour) stack.m_41663_(Enchantments.f_44965_, 1);
        else stack.m_41663_(Enchantments.f_44977_, 1);
        return stack;
    }

    /**
     * The KIT tag lets restore find kit items even when no stash exists.
     */
    private static ItemStack mark(ItemStack stack) {
        Realm.stamp(stack, Realm.STORY);
        stack.m_41784_().m_128379_(KIT, true);
        return stack;
    }

    private static boolean kit(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128471_(KIT);
    }

    static void restore(ServerPlayer p) {
        CompoundTag persisted = persisted(p);
        Inventory inventory = p.m_150109_();
        // With a stash, every slot and the carried stack are cleared. Without one, only stacks
        // tagged as kit are removed.
        boolean kitFight = persisted.m_128441_(STASH);

        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (kitFight || kit(inventory.m_8020_(slot))) inventory.m_6836_(slot, ItemStack.f_41583_);
        }
        if (p.f_36096_ != null && (kitFight || kit(p.f_36096_.m_142621_()))) {
            p.f_36096_.m_142503_(ItemStack.f_41583_);
        }

        // Without a stash there is nothing to give back.
        if (!persisted.m_128441_(STASH)) {
            p.f_36095_.m_38946_();
            return;
        }

        // Tag type 10 reads the entries as compounds.
        ListTag stash = persisted.m_128437_(STASH, 10);
        for (int i = 0; i < stash.size(); i++) {
            CompoundTag entry = stash.m_128728_(i);
            ItemStack stack = ItemStack.m_41712_(entry.m_128469_("Item"));
            if (stack.m_41619_()) continue;

            int slot = entry.m_128451_("Slot");
            // A stored slot outside the inventory or already filled sends the stack to
            // giveItemToPlayer, so nothing is overwritten.
            if (slot < 0 || slot >= inventory.m_6643_() || !inventory.m_8020_(slot).m_41619_()) {
                ItemHandlerHelper.giveItemToPlayer(p, stack);
            } else {
                inventory.m_6836_(slot, stack);
            }
        }

        // Removing the stash last lets equip run again.
        persisted.m_128473_(STASH);
        p.f_36095_.m_38946_();
    }
}
