/*
 * Handles pet requests from the client: unequip, equip an owned pet, or buy and equip a new one.
 * The order of checks matters: the empty-id unequip comes before any lookup, and ownership is
 * tested before an equip-only request is refused. Payment always comes before grantPet and equip.
 * Coins are used when pearls aren't asked for and the pet has a positive coin price; otherwise
 * pearls are charged, and a pet without a positive pearl price is refused.
 */
package com.velvarix.net.c2s;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.cosmetic.AppearanceSync;
import com.velvarix.cosmetic.PetType;
import com.velvarix.cosmetic.Wardrobe;
import com.velvarix.economy.Discount;
import com.velvarix.economy.Premium;
import com.velvarix.net.s2c.S2CSuccess;
import com.velvarix.server.Explain;
import com.velvarix.server.db.Stats;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

/**
 * Buy and equip a pet, or equip one already owned; an empty id with equipOnly unequips. Paid
 * in coins, or in pearls when asked for or when the pet has no coin price.
 */
public class C2SBuyPet {
    /**
     * Empty only for an unequip; an empty id without equipOnly goes on to PetType.byId.
     */
    private final String petId;
    private final boolean withPearls;
    /**
     * When true nothing is bought: an owned pet is equipped, or the pet is removed when the id is
     * empty.
     */
    private final boolean equipOnly;

    public C2SBuyPet(String petId, boolean withPearls, boolean equipOnly) {
        this.petId = petId;
        this.withPearls = withPearls;
        this.equipOnly = equipOnly;
    }

    public C2SBuyPet(FriendlyByteBuf buf) {
        this.petId = buf.m_130277_();
        this.withPearls = buf.readBoolean();
        this.equipOnly = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(petId);
        buf.writeBoolean(withPearls);
        buf.writeBoolean(equipOnly);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            PlayerProgress progress = FCCapabilities.get(sp);
            // Unequip skips the id lookup and every payment check.
            if (equipOnly && petId.isEmpty()) { // unequip — always allowed
                Wardrobe.setPet(sp, null);
                AppearanceSync.broadcast(sp);
                return;
            }
            PetType pet = PetType.byId(petId);
            if (pet == null) {
                deny(sp, "message.velvarix.pet_unavailable");
                return;
            }
            // On an equip request an owned pet is equipped; on a buy request it is refused as
            // already owned.
            if (progress.hasPet(pet)) {
                if (equipOnly) equip(sp, pet); else deny(sp, "message.velvarix.pet_owned");
                return;
            }
            // Equip-only for a pet that isn't owned is refused rather than turning into a
            // purchase.
            if (equipOnly) { deny(sp, "message.velvarix.pet_unavailable"); return; }
            // Example: withPearls false with coinPrice 100 pays 100 coins before discount;
            // withPearls false with coinPrice 0 falls through to the pearl branch.
            if (!withPearls && pet.coinPrice() > 0) {
                long price = Discount.price(progress, pet.coinPrice());
                if (progress.coins() < price) { deny(sp, "message.velvarix.need_coins"); return; }
                progress.addCoins(-price);
                Stats.add(sp, Stats.Key.COINS_SPENT, price);
            } else if (pet.pearlPrice() <= 0
                    || !Premium.spend(sp, Discount.price(progress, pet.pearlPrice()), "pet", pet.id())) {
                // Reached when the pearl price is zero or less or the spend fails; both cases give
                // the same need_premium message.
                deny(sp, "message.velvarix.need_premium");
                return;
            }
            progress.grantPet(pet);
            equip(sp, pet);
            FCCapabilities.sync(sp);
            sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11792_,
                    SoundSource.PLAYERS, 0.7f, 1.1f);
            // Repeats the branch choice above so the success packet names the currency actually
            // charged; it must stay in step with the coin-branch condition.
            boolean paidPearls = withPearls || pet.coinPrice() <= 0;
            S2CSuccess.bought(sp, Component.m_237115_(pet.translationKey())
                            .m_130948_(pet.rarity().color()),
                    paidPearls ? 0L : Discount.price(progress, pet.coinPrice()),
                    paidPearls ? Discount.price(progress, pet.pearlPrice()) : 0L);
            sp.m_5661_(Component.m_237110_("message.velvarix.pet_bought",
                    Component.m_237115_(pet.translationKey()).m_130948_(pet.rarity().color()))
                    .m_130940_(ChatFormatting.GREEN), true);
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Sets the pet and broadcasts it so other players see the change.
     */
    private static void equip(ServerPlayer sp, PetType pet) {
        Wardrobe.setPet(sp, pet);
        AppearanceSync.broadcast(sp);
    }

    /**
     * Red message to the player plus an Explain record of the same key.
     */
    private static void deny(ServerPlayer sp, String key) {
        sp.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.RED), true);
        Explain.record(sp, Component.m_237115_(key));
    }
}
