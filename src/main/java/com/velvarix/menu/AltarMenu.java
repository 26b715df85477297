/*
 * Runs an altar screen with one offering slot that converts fish, abyssal essence or sunken
 * treasure into essence. Button 100 offers that slot, and button 101 sweeps the whole player
 * inventory. Ids from 0 up to the number of upgrades buy the AltarUpgrade at that index. `consume`
 * prices a stack, `grant` applies the pet essence bonus and credits it, and `buy` checks the level
 * cap and spends essence. Every path acts on the AltarProgress for this menu's locationId. Each
 * change marks progress dirty and syncs it to the client.
 */
package com.velvarix.menu;

import com.velvarix.altar.AltarProgress;
import com.velvarix.altar.AltarUpgrade;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.cosmetic.PetType;
import com.velvarix.fish.FishRoller;
import com.velvarix.fish.FishSpecies;
import com.velvarix.fish.FishStack;
import com.velvarix.progression.GoalTracker;
import com.velvarix.registry.FCItems;
import com.velvarix.registry.FCMenus;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Altar — offer fish and treasure for essence, then spend it on upgrades.
 * Offer slot → button 100, pack-wide offer → 101, upgrade buy → id.
 */
public class AltarMenu extends FCMenu {
    /**
     * The two offer ids are tested before the upgrade range, so any upgrade whose index was 100 or
     * 101 could never be bought.
     */
    public static final int BUTTON_OFFER_SLOT = 100;
    public static final int OFFER_SLOT_Y      = 187;
    public static final int INVENTORY_Y       = 219;
    public static final int BUTTON_OFFER_ALL  = 101;

    /**
     * The offering is held only while the menu is open; closing hands it back to the player.
     */
    private final SimpleContainer offering = new SimpleContainer(1);
    private final ResourceLocation locationId;

    public AltarMenu(int id, Inventory inv, ResourceLocation locationId) {
        super(FCMenus.ALTAR.get(), id, inv);
        this.locationId = locationId;
        this.ownSlots = 1;
        // The slot accepts only fish, essence or treasure, so `consume` never meets other items
        // from this slot.
        m_38897_(new Slot(offering, 0, 14, OFFER_SLOT_Y) {
            @Override public boolean m_5857_(ItemStack stack) {
                return FishStack.isFish(stack)
                        || stack.m_150930_(FCItems.ABYSSAL_ESSENCE.get())
                        || stack.m_150930_(FCItems.SUNKEN_TREASURE.get());
            }
        });
        addPlayerInventory(inv, 79, INVENTORY_Y);
    }

    public ResourceLocation locationId() { return locationId; }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        m_150411_(player, offering);
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Only the server mutates progress; client clicks change nothing here.
        if (!(player instanceof ServerPlayer sp)) return false;
        PlayerProgress p = FCCapabilities.get(sp);
        // Essence and upgrade levels are kept per altar location, so each altar has its own
        // balance.
        AltarProgress altar = p.altar(locationId);
        if (id == BUTTON_OFFER_SLOT) {
            // The value is taken before the slot is cleared; a zero-value stack, such as a fish
            // without a species, stays put.
            int gained = consume(offering.m_8020_(0));
            if (gained <= 0) return false;
            offering.m_6836_(0, ItemStack.f_41583_);
            grant(sp, p, altar, gained);
            return true;
        }
        if (id == BUTTON_OFFER_ALL) {
            int gained = 0;
            for (int i = 0; i < sp.m_150109_().m_6643_(); i++) {
                ItemStack s = sp.m_150109_().m_8020_(i);
                // Treasure is left in the inventory during the sweep; it can be offered only
                // through the slot.
                if (s.m_150930_(FCItems.SUNKEN_TREASURE.get())) continue;
                int v = consume(s);
                // Only stacks worth something are removed; the others stay in place.
                if (v > 0) {
                    gained += v;
                    sp.m_150109_().m_6836_(i, ItemStack.f_41583_);
                }
            }
            if (gained <= 0) {
                sp.m_5661_(
                        Component.m_237115_("message.velvarix.nothing_to_offer").m_130940_(ChatFormatting.GRAY), true);
                return false;
            }
            grant(sp, p, altar, gained);
            return true;
        }
        if (id >= 0 && id < AltarUpgrade.values().length) {
            return buy(sp, p, altar, AltarUpgrade.values()[id]);
        }
        return false;
    }

    /**
     * Returns the stack's value times its count, so 3 treasure give 270 and 4 essence give 100;
     * empty or unpriced stacks give 0.
     */
    private int consume(ItemStack s) {
        if (s.m_41619_()) return 0;
        if (s.m_150930_(FCItems.ABYSSAL_ESSENCE.get())) return 25 * s.m_41613_();
        if (s.m_150930_(FCItems.SUNKEN_TREASURE.get())) return 90 * s.m_41613_();
        if (!FishStack.isFish(s)) return 0;
        FishSpecies sp = FishStack.species(s).orElse(null);
        if (sp == null) return 0;
        return FishRoller.essenceValue(sp, FishStack.weight(s), FishStack.quality(s)) * s.m_41613_();
    }

    /** Scales the offering by the pet essence bonus before crediting it. */
    private void grant(ServerPlayer sp, PlayerProgress p, AltarProgress altar, int amount) {
        // The bonus is a fraction added to 1. With 270 gained and a 0.2 bonus, round(324.0)
        // credits 324; with no pet the amount is unchanged.
        amount = Math.round(amount * (1.0f + p.petBonus(PetType.Bonus.ESSENCE)));
        altar.addEssence(amount);
        p.markDirty();
        sp.m_5661_(Component.m_237110_("message.velvarix.offered", amount)
                .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11739_, SoundSource.BLOCKS, 0.6f, 1.3f);
        FCCapabilities.sync(sp, p);
    }

    private boolean buy(ServerPlayer sp, PlayerProgress p, AltarProgress altar, AltarUpgrade up) {
        // costTo takes the current level, so it prices the step to the next level.
        int currentLevel = altar.level(up);
        if (currentLevel >= up.maxLevel()) {
            sp.m_5661_(Component.m_237115_("message.velvarix.max_level").m_130940_(ChatFormatting.GRAY), true);
            return false;
        }
        int cost = up.costTo(currentLevel);
        // When spending fails, the level stays as it was and only a message is shown.
        if (!altar.spendEssence(cost)) {
            sp.m_5661_(Component.m_237110_("message.velvarix.not_enough_essence", cost)
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }
        altar.setLevel(up, currentLevel + 1);
        p.markDirty();
        sp.m_5661_(Component.m_237110_("message.velvarix.blessed",
                Component.m_237115_(up.translationKey()), currentLevel + 1).m_130940_(ChatFormatting.LIGHT_PURPLE), false);
        sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_, SoundSource.BLOCKS, 0.7f, 1.0f);
        FCCapabilities.sync(sp, p);
        // Goals are rechecked after a purchase, not after offerings.
        GoalTracker.check(sp);
        return true;
    }
}
