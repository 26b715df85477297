package com.velvarix.social;

import com.velvarix.progression.RatingSeason;
import com.velvarix.server.SurvivalRules;
import com.velvarix.server.db.Database;
import com.velvarix.server.db.Ratings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Company rating rewards for the players themselves.
 * <p>The passive perks depend on the level of the player's company:
 * <ul>
 * <li>effects granted from levels 3, 5, 8 and 17 (the last two only out of combat)</li>
 * <li><b>lv11</b> - +10% damage against non-players, <b>lv20</b> +20%</li>
 * <li><b>lv14</b> - 10% less damage taken from non-player sources</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class ClanRewards {

    /**
     * Holds only static event handlers and helpers, so it is never instantiated.
     */
    private ClanRewards() {
    }

    /**
     * Rating points of a victory: added to the season rating and fed to the
     * player's company as reputation and coins.
     */
    public static void victory(ServerPlayer player, int points) {
        // A null player or a non-positive amount changes nothing: no rating, no company credit and
        // no message.
        if (player == null || points <= 0) {
            return;
        }
        // The season rating is written only while the database is open; the company credit and the
        // message below still go through.
        if (Database.isOpen()) {
            Ratings.add(player.m_20148_(), RatingSeason.current(), points);
        }
        Companies member = Companies.get(player.f_8924_);
        Company clan = member.of(player);
        if (clan != null) {
            // reputation scales with the victory, a share flows to the coffers
            member.reputation(player.f_8924_, clan, Math.max(1, points / 10));
            // The long cast keeps points * 6 from overflowing int for very large awards.
            member.grant(player.f_8924_, clan, (long) points * 6);
        }
        player.m_5661_(
                Component.m_237110_("clanreward.velvarix.points", points).m_130940_(ChatFormatting.GOLD),
                true);
    }

    /**
     * rank is the company level from which the effect applies; peaceOnly effects are withheld
     * while the player is in combat.
     */
    private record Effect(int rank, MobEffect effect, int amplifier, boolean peaceOnly) {}

    /**
     * The tooltip and the tick refresh both read this table, so a new entry shows in both.
     */
    private static final Effect[] EFFECTS = {
            new Effect(3, MobEffects.f_19608_, 0, false),
            new Effect(5, MobEffects.f_19598_, 0, false),
            new Effect(8, MobEffects.f_19596_, 0, true),
            new Effect(17, MobEffects.f_19605_, 0, true)
    };

    /** Level from which damage against non-players rises by 10%. */
    public static final int PVE_DAMAGE = 11;
    /** Level from which damage taken from non-player sources drops by 10%. */
    public static final int PVE_GUARD = 14;

    /** Level from which damage against non-players rises by 20%. */
    public static final int PVE_DAMAGE_2 = 20;

    /** Rewards list for a tip: each perk with the level where it begins. */
    public static List<Component> effectsAt(int rank) {
        // Lines come out in table order, then the three damage perks; each line is green once the
        // given level reaches the perk's level and dark grey before that.
        List<Component> out = new ArrayList<>();
        for (Effect e : EFFECTS) {
            out.add(Component.m_237110_("clanreward.velvarix.effect_line",
                    e.rank(), Component.m_237115_(e.effect().m_19481_()), e.amplifier() + 1)
                    .m_130940_(rank >= e.rank() ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        }
        out.add(Component.m_237110_("clanreward.velvarix.pve_damage", PVE_DAMAGE, 10)
                .m_130940_(rank >= PVE_DAMAGE ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        out.add(Component.m_237110_("clanreward.velvarix.pve_guard", PVE_GUARD, 10)
                .m_130940_(rank >= PVE_GUARD ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        out.add(Component.m_237110_("clanreward.velvarix.pve_damage", PVE_DAMAGE_2, 20)
                .m_130940_(rank >= PVE_DAMAGE_2 ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        return out;
    }

    /**
     * A player with no company counts as level 0, below every perk.
     */
    private static int rankOf(ServerPlayer p) {
        Company c = Companies.get(p.f_8924_).of(p);
        return c == null ? 0 : c.level();
    }

    /** Every 100 ticks reapplies the level perks; peace-only ones are skipped in combat. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the end phase on the server side is handled, so perks are applied once per tick and
        // never on the client.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Runs on one tick in 100 (remainder 13), and never for spectators.
        if (player.f_19797_ % 100 != 13 || player.m_5833_()) {
            return;
        }
        Company clan = Companies.get(player.f_8924_).of(player);
        if (clan == null) {
            return;
        }
        int rank = clan.level();
        boolean fighting = SurvivalRules.inCombat(player);
        // If two entries share an effect, only the highest amplifier is applied.
        Map<MobEffect, Integer> best = new HashMap<>();
        for (Effect e : EFFECTS) {
            if (rank >= e.rank() && !(e.peaceOnly() && fighting)) {
                best.merge(e.effect(), e.amplifier(), Math::max);
            }
        }
        // The 260-tick duration outlasts the 100-tick refresh interval, so the effect stays on
        // between refreshes and ends about 160 ticks after it stops being granted.
        best.forEach((effect, amp) -> player.m_7292_(
                new MobEffectInstance(effect, 260, amp, true, false, true)));
        // strip ambient, particle-less instances of these effects lasting no longer than one refresh
        for (MobEffect old : new MobEffect[]{MobEffects.f_19600_, MobEffects.f_19606_}) {
            // Only instances that are ambient, have hidden particles and last no more than one
            // refresh are removed; longer or visible ones from other sources are kept.
            MobEffectInstance on = player.m_21124_(old);
            if (on != null && on.m_19571_() && !on.m_19572_() && on.m_19557_() <= 260) {
                player.m_21195_(old);
            }
        }
    }

    /** Level bonuses: more damage dealt to non-players, less taken from non-player sources. */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        Entity source = event.getSource().m_7639_();
        // Damage a player deals to a non-player is handled first; the guard branch runs only when
        // that case does not apply.
        if (source instanceof ServerPlayer byPlayer && !(target instanceof Player)) {
            int rank = rankOf(byPlayer);
            if (rank >= PVE_DAMAGE) {
                // The 20% bonus replaces the 10% one instead of stacking: a 10 damage hit becomes
                // 12 at level 20 and 11 at levels 11 to 19.
                event.setAmount(event.getAmount() * (rank >= PVE_DAMAGE_2 ? 1.2f : 1.1f));
            }
        } else if (target instanceof ServerPlayer tp && source != null
                && !(source instanceof Player) && rankOf(tp) >= PVE_GUARD) {
            event.setAmount(event.getAmount() * 0.9f);
        }
    }
}
