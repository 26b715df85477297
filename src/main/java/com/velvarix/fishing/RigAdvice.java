/*
 * Checks a rod's rig, picks the one missing piece to report, and scans the inventory for an item
 * of that kind to choose between "you have it" and "buy it" advice. The missing piece names the
 * translation key suffix for both messages. A red hint goes out on every call, while the gold chat
 * advice is throttled per player by the timestamps in LAST, which forget clears.
 */
package com.velvarix.fishing;

import com.velvarix.item.TackleItem;
import com.velvarix.sea.OpenSea;
import com.velvarix.tackle.HookType;
import com.velvarix.tackle.LineType;
import com.velvarix.tackle.Rig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Tells the player when a rod is missing its line, hook or bait, and whether the missing
 * part is already in the inventory or has to be bought.
 */
public final class RigAdvice {
    /**
     * Player id to the wall-clock time of the last chat advice sent to them.
     */
    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();
    private static final long QUIET_MS = 6_000L;

    private RigAdvice() {}

    public static void explain(ServerPlayer player, ItemStack rod) {
        boolean line = Rig.line(rod) == LineType.NONE;
        boolean hook = Rig.hook(rod) == HookType.NONE;
        // Bait is only reported once line and hook are both fitted, so a bare rod is never told
        // about bait.
        boolean bait = !line && !hook && !Rig.hasBait(rod);
        // Priority is both, then line, then hook, then bait; a fully rigged and baited rod gets no
        // message at all.
        String missing = line && hook ? "both" : line ? "line" : hook ? "hook" : bait ? "bait" : null;
        if (missing == null) return;

        boolean havePart = false;
        // In the "both" case a line or a hook in any non-empty stack counts as already having the
        // part.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41619_()) continue;
            if (line && stack.m_41720_() instanceof TackleItem.Line) {
                havePart = true;
                break;
            }
            if (hook && stack.m_41720_() instanceof TackleItem.Hook) {
                havePart = true;
                break;
            }
            if (bait && stack.m_41720_() instanceof TackleItem.Bait) {
                havePart = true;
                break;
            }
        }

        // Every cast shows the short hint; the chat advice comes at most once per quiet period.
        player.m_5661_(Component.m_237115_("advice.velvarix.rig." + missing).m_130940_(ChatFormatting.RED), true);
        long now = System.currentTimeMillis();
        Long last = LAST.get(player.m_20148_());
        // The quiet period is 6 seconds of wall-clock time per player: a call 4 seconds after the
        // last chat advice shows only the hint, and the timestamp moves only when chat advice is
        // actually sent.
        if (last != null && now - last < QUIET_MS) return;
        LAST.put(player.m_20148_(), now);

        // In the OpenSea.SEA dimension, buy advice uses one shared key instead of a part-specific
        // one; a part already owned still gets its have_ key.
        boolean sea = player.m_9236_().m_46472_().equals(OpenSea.SEA);
        player.m_213846_(Component.m_237115_(
                havePart ? "advice.velvarix.rig.have_" + missing
                        : sea ? "advice.velvarix.rig.buy_sea"
                        : "advice.velvarix.rig.buy_" + missing)
                .m_130940_(ChatFormatting.GOLD));
    }

    /**
     * Dropping the timestamp lets the next call send chat advice at once.
     */
    public static void forget(UUID id) {
        LAST.remove(id);
    }
}
