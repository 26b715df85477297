/*
 * Handles a sneaking main-hand interaction between two server players. A per-pair cooldown is kept
 * in the static LAST map, so the same two players can high-five again only after COOLDOWN_MS. A
 * successful high-five gives both players a timed luck boost and swings both arms, then plays
 * particles and sounds, sends a chat line to players nearby, and sends each player a feed message.
 * Finally it cancels the event.
 */
package com.velvarix.social;

import com.velvarix.economy.BoostType;
import com.velvarix.economy.Boosts;
import com.velvarix.feed.FeedKind;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * High-five: sneak-interact another player to give both of you a short luck
 * boost, with a per-pair cooldown, particles, sounds and a local chat line.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class HighFive {

    private HighFive() {}

    private static final long COOLDOWN_MS = TimeUnit.MINUTES.toMillis(10);
    private static final long LUCK_MS = TimeUnit.MINUTES.toMillis(3);
    private static final float LUCK = 0.05f;

    /**
     * Maps each pair key to the time of that pair's last high-five, in milliseconds.
     */
    private static final Map<Long, Long> LAST = new HashMap<>();

    /** Per-pair, order-independent key. */
    private static long pair(UUID a, UUID b) {
        long x = a.getMostSignificantBits() ^ a.getLeastSignificantBits();
        long y = b.getMostSignificantBits() ^ b.getLeastSignificantBits();
        // Taking min then max gives the same key whichever player starts: with x=5 and y=2, both
        // orders give 2*31+5=67.
        return Math.min(x, y) * 31 + Math.max(x, y);
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().m_5776_()) return;
        // The event can fire once per hand, so accepting only the main hand stops one click
        // counting twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer giver)) return;
        if (!(event.getTarget() instanceof ServerPlayer taker)) return;
        if (!giver.m_6144_()) return; // only while sneaking

        if (!(giver.m_9236_() instanceof ServerLevel level)) return;
        long key = pair(giver.m_20148_(), taker.m_20148_());
        long now = System.currentTimeMillis();
        Long last = LAST.get(key);
        if (last != null && now - last < COOLDOWN_MS) {
            // Rounds the remaining minutes up. With 4.5 minutes gone, 330000/60000=5, plus 1 gives
            // 6.
            long left = (COOLDOWN_MS - (now - last)) / 60000L + 1L;
            giver.m_5661_(
                    Component.m_237110_("highfive.velvarix.wait", new Object[] { left }).m_130940_(ChatFormatting.GRAY),
                    true);
            return;
        }
        LAST.put(key, now);
        // Pruning runs only once the map grows past 4096 entries, and drops only pairs whose
        // cooldown has already expired.
        if (LAST.size() > 4096) LAST.entrySet().removeIf(e -> now - e.getValue() > COOLDOWN_MS);

        // Both players get the boost and swing at once.
        for (ServerPlayer p : new ServerPlayer[] { giver, taker }) {
            Boosts.grant(p.m_20148_(), BoostType.LUCK, LUCK, LUCK_MS, "highfive");
            p.m_21011_(InteractionHand.MAIN_HAND, true);
        }

        // The effects appear at the horizontal midpoint, 1.6 blocks above the taller player.
        double cx = (giver.m_20185_() + taker.m_20185_()) / 2.0;
        double cy = Math.max(giver.m_20186_(), taker.m_20186_()) + 1.6;
        double cz = (giver.m_20189_() + taker.m_20189_()) / 2.0;
        level.m_8767_(ParticleTypes.f_123750_, cx, cy, cz, 6, 0.4, 0.3, 0.4, 0.02);
        level.m_8767_(ParticleTypes.f_123748_, cx, cy - 0.3, cz, 8, 0.5, 0.4, 0.5, 0.05);
        level.m_5594_(null, giver.m_20183_(), SoundEvents.f_12316_, SoundSource.PLAYERS, 0.5f, 1.6f);
        level.m_5594_(null, giver.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.6f, 1.3f);

        Component line = Component.m_237110_("highfive.velvarix.chat",
                new Object[] { giver.m_36316_().getName(), taker.m_36316_().getName() })
                .m_130940_(ChatFormatting.GOLD);
        for (ServerPlayer near : level.m_6907_()) {
            // Compares squared distance against 32 squared, so the range is 32 blocks from the
            // giver.
            if (near.m_20280_(giver) <= 32 * 32) near.m_213846_(line);
        }
        for (ServerPlayer p : new ServerPlayer[] { giver, taker }) {
            // Sends the boost as 5 (0.05*100 rounded) percent for 3 (180000/60000) minutes.
            FeedKind.SOCIAL.send(p, Component.m_237110_("highfive.velvarix.luck",
                    new Object[] { Math.round(LUCK * 100), LUCK_MS / 60000L }));
        }

        // Cancelled only on success, so both early returns and the cooldown message leave the
        // interaction to run normally.
        event.setCanceled(true); // consume the interaction
    }
}
