/*
 * Keeps every client's view of player appearances current on the server side. Each sync attaches
 * the subject's live company to the Wardrobe appearance and sends an S2CAppearance packet. Only a
 * packet addressed to the subject carries the self flag and their owned cosmetics. Forge player
 * events trigger these pushes: login, starting to track a player and changing dimension. Logout
 * unloads the wardrobe and looks.
 */
package com.velvarix.cosmetic;

import com.velvarix.VelvaRix;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.economy.EmotePacks;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CAppearance;
import com.velvarix.social.Companies;
import com.velvarix.social.Company;

import java.util.Set;

import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Syncs appearances across the server. The worn cosmetics ride along with every sync. */
public final class AppearanceSync
{
    private AppearanceSync() {}

    /** The player's appearance with their live company attached (resolved on sync). */
    private static Appearance withCompany(ServerPlayer player)
    {
        // The company is written onto the object returned here. A player with no company gets an
        // empty name and, through the null, an empty style array.
        Appearance appearance = Wardrobe.appearance(player.m_20148_());
        Company company = Companies.get(player.f_8924_).of(player.m_20148_());
        appearance.setCompany(company == null ? "" : company.name());
        appearance.setCompanyStyle(company == null ? null : company.style());
        return appearance;
    }

    /** Push a player's appearance to every online player - including themselves. */
    public static void broadcast(ServerPlayer subject)
    {
        Appearance appearance = withCompany(subject);
        Set<String> owned = Wardrobe.owned(subject.m_20148_());
        // Only the subject receives their owned cosmetics.
        for (ServerPlayer other : subject.f_8924_.m_6846_().m_11314_())
        {
            // Compares by UUID rather than object identity.
            boolean self = other.m_20148_().equals(subject.m_20148_());
            FCNetwork.toPlayer(other, new S2CAppearance(subject.m_20148_(), appearance, self,
                self ? owned : Set.of()));
        }
    }

    /** Push every known appearance to a player (when they log in or travel). */
    public static void sendAllTo(ServerPlayer receiver)
    {
        for (ServerPlayer other : receiver.f_8924_.m_6846_().m_11314_())
        {
            // Skips the receiver, since broadcast already sends them their own look along with
            // their owned set.
            if (other.m_20148_().equals(receiver.m_20148_())) continue;
            FCNetwork.toPlayer(receiver, new S2CAppearance(other.m_20148_(), withCompany(other), false, Set.of()));
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The wardrobe is loaded before the delayed check and the broadcasts below read this
        // player's appearance.
        Wardrobe.load(player);
        EmotePacks.sync(player);
        // Pet ownership is checked a few ticks after login; an unowned worn pet is taken off.
        player.f_8924_.m_6937_(new TickTask(player.f_8924_.m_129921_() + 3, () ->
        {
            // Skips the check when player.m_9232_() is true.
            if (player.m_9232_()) return;
            var worn = Wardrobe.appearance(player.m_20148_()).pet();
            // A null pet means none is worn, so only a worn pet the player does not own is
            // removed, and then everyone is sent the corrected look.
            if (worn != null && !FCCapabilities.get(player).hasPet(worn))
            {
                VelvaRix.LOGGER.info("[VelvaRix] {} wore pet {} without owning it; taken off",
                    player.m_36316_().getName(), worn.id());
                Wardrobe.setPet(player, null);
                broadcast(player);
            }
        }));
        // Runs before the pushes so they go out after looks are loaded, and Looks.onLogin runs
        // after the other players' appearances are sent.
        Looks.load(player);
        broadcast(player);
        sendAllTo(player);
        Looks.onLogin(player);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event)
    {
        if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
        // Compares by reference, so a viewer tracking themselves is skipped. A tracked player gets
        // no self flag and no owned set.
        if (event.getTarget() instanceof ServerPlayer target && target != viewer)
            FCNetwork.toPlayer(viewer, new S2CAppearance(target.m_20148_(), withCompany(target), false, Set.of()));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Wardrobe.unload(player);
        Looks.unload(player);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Pushes both ways again: this player's look to everyone and everyone's looks to this
        // player.
        broadcast(player);
        sendAllTo(player);
    }
}
