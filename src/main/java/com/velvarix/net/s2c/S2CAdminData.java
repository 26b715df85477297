/*
 * Sends an admin a summary row for each player, plus two free-text fields. send collects each
 * player's coins, premium balance, pass days, rank id and pet id from several services into Card
 * records, sorts them, and sends the list to the requesting player. The buffer constructor reads
 * the fields back in exactly the order encode writes them, and handle passes the result to
 * AdminScreen on the client.
 */
package com.velvarix.net.s2c;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.screen.AdminScreen;
import com.velvarix.cosmetic.Appearance;
import com.velvarix.cosmetic.PetType;
import com.velvarix.cosmetic.Wardrobe;
import com.velvarix.economy.Premium;
import com.velvarix.net.FCNetwork;
import com.velvarix.premium.FishPass;
import com.velvarix.social.Ranks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: a data card per online player carrying balances, pass
 * days, rank and equipped pet, for the admin screen.
 */
public class S2CAdminData {

    /**
     * One row of the admin list; send fills pet with an empty string when there is no pet, so
     * encode can write every string field as-is.
     */
    public record Card(String name, long coins, long pearls,
                       int passDays, String rank, String pet) { }
    public final List<Card> players;
    public final String note;
    public final String focus;

    public S2CAdminData(List<Card> players, String note, String focus) {
        this.players = players; this.note = note; this.focus = focus;
    }

    public S2CAdminData(FriendlyByteBuf buf) {
        // The count comes first so the loop knows how many cards follow; each card's six fields
        // are then read in the order encode writes them.
        int n = buf.m_130242_();
        this.players = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            players.add(new Card(buf.m_130136_(64), buf.readLong(), buf.readLong(),
                    buf.m_130242_(), buf.m_130136_(32), buf.m_130136_(32)));
        }
        // note and focus follow all the cards, with limits 128 and 64 matching encode.
        this.note = buf.m_130136_(128);
        this.focus = buf.m_130136_(64);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(players.size());
        for (Card p : players) {
            buf.m_130072_(p.name, 64);
            buf.writeLong(p.coins);
            buf.writeLong(p.pearls);
            buf.m_130130_(p.passDays);
            buf.m_130072_(p.rank, 32);
            buf.m_130072_(p.pet, 32);
        }
        buf.m_130072_(note, 128);
        buf.m_130072_(focus, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AdminScreen.receive(this)));
        ctx.get().setPacketHandled(true);
    }

    /** Builds a snapshot of every online player, sorted by name. */
    public static void send(ServerPlayer op, String note, String focus) {
        List<Card> list = new ArrayList<>();
        for (ServerPlayer p : op.f_8924_.m_6846_().m_11314_()) {
            PlayerProgress prog = FCCapabilities.get(p);
            Appearance appearance = Wardrobe.appearance(p.m_20148_());
            // A missing appearance and an appearance without a pet both end up as an empty pet id
            // at the Card constructor below.
            PetType pet = appearance == null ? null
                    : appearance.pet();
            list.add(new Card(p.m_36316_().getName(), prog.coins(),
                    Premium.balance(p.m_20148_()), FishPass.daysLeft(p.m_20148_()),
                    Ranks.of(p).id(), pet == null ? "" : pet.id()));
        }
        // Sorting ignores case, so "alice" and "Bob" come out as alice, Bob rather than Bob,
        // alice.
        list.sort(Comparator.comparing(c -> c.name,
                String.CASE_INSENSITIVE_ORDER));
        // A null note or focus becomes an empty string before sending, because encode writes both
        // fields unconditionally.
        FCNetwork.toPlayer(op, new S2CAdminData(list,
                note == null ? "" : note, focus == null ? "" : focus));
    }
}
