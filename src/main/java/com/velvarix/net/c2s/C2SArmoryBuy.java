/*
 * Carries an armory purchase or a reforge request to the server. handle requires an unpenned
 * quartermaster islander within REACH for coin purchases and for reforges, then hands off to
 * Armory.reforge or Armory.buy. Pearl purchases skip the proximity check.
 */
package com.velvarix.net.c2s;

import com.velvarix.combat.Armory;
import com.velvarix.combat.Realm;
import com.velvarix.entity.tide.IslanderEntity;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Buys an armory item, or asks for a reforge. */
public class C2SArmoryBuy {

    /**
     * Distance around the player's bounds searched for a quartermaster.
     */
    private static final double REACH = 8.0;
    /** The id that marks a reforge request. */
    public static final String REFORGE = "";

    /**
     * An id equal to REFORGE turns the packet into a reforge, and realm is then ignored.
     */
    private final String id;
    private final boolean pearls;
    private final Realm realm;

    public C2SArmoryBuy(String id, boolean pearls, Realm realm) {
        this.id = id;
        this.pearls = pearls;
        this.realm = realm;
    }

    /** A reforge request. */
    public static C2SArmoryBuy reforge() {
        // realm is filled only so encode has something to write. pearls is false here, though
        // handle forces the quartermaster check for reforges anyway.
        return new C2SArmoryBuy(REFORGE, false, Realm.STORY);
    }

    public C2SArmoryBuy(FriendlyByteBuf buf) {
        this.id = buf.m_130136_(64);
        this.pearls = buf.readBoolean();
        // Reads in the same order encode writes: id, pearls, realm.
        this.realm = buf.m_130066_(Realm.class);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(id, 64);
        buf.writeBoolean(pearls);
        buf.m_130068_(realm);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // Coin purchases and reforges need a quartermaster close by.
            if (!this.pearls || REFORGE.equals(this.id)) {
                // Only islanders that are not penned and have the quartermaster role count.
                List<IslanderEntity> near = player.m_9236_().m_6443_(IslanderEntity.class,
                        player.m_20191_().m_82400_(REACH),
                        e -> !e.penned()
                                && e.role() == IslanderEntity.Role.QUARTERMASTER);
                // With none nearby, the player gets a red refusal and nothing is bought or
                // reforged.
                if (near.isEmpty()) {
                    player.m_5661_(Component.m_237115_("armory.velvarix.coins_at_quartermaster")
                            .m_130940_(ChatFormatting.RED), true);
                    return;
                }
            }

            if (REFORGE.equals(this.id)) {
                Armory.reforge(player);
            } else {
                Armory.buy(player, this.id, this.pearls, this.realm);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
