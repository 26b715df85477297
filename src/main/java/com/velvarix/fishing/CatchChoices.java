package com.velvarix.fishing;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.fish.FishGrade;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CCatchChoice;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The catch prompt: keep or let go. Depending on the player's mode a catch is
 * held while the player decides.
 *
 * <p>The server holds the decision for a grace window before resolving as "keep",
 * so a player who is not looking never loses a fish.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class CatchChoices {

    /** Auto-keep after this many seconds of no answer. */
    public static final int SECONDS = 20;

    /**
     * until is a server tick count. fish is copied, so later changes to the caller's list do not
     * reach the held catch.
     */
    private record Pending(List<ItemStack> fish, long until) {}

    /**
     * Keyed by player, so there is at most one held prompt per player.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    private CatchChoices() {}

    /** A catch came ashore: ask, if the player's mode says so. Returns true when
     *  the player got to choose (the fish is held), false when no prompt was
     *  made. */
    public static boolean offer(ServerPlayer player, List<ItemStack> fish, FishGrade grade) {
        // resolve() and the packet read fish.get(0), so an empty catch must never be held.
        if (fish.isEmpty()) return false;

        Mode mode = Mode.byOrdinal(FCCapabilities.get(player).catchMode());
        // UNCOUNTED prompts only for grades that are not counted. NEVER never prompts.
        boolean ask = mode == Mode.ASK || (mode == Mode.UNCOUNTED && !grade.counted());
        if (!ask) return false;

        // A second catch before the first prompt resolves closes the first as a
        // keep: that is what leaving the prompt on screen means.
        resolve(player, true, false);
        // 400 ticks is SECONDS at 20 ticks a second. It is a separate number, so it has to be kept
        // in step with SECONDS.
        PENDING.put(player.m_20148_(), new Pending(List.copyOf(fish),
                player.f_8924_.m_129921_() + 400L));
        // Only the first stack and the stack count reach the client.
        FCNetwork.toPlayer(player, new S2CCatchChoice(fish.get(0), fish.size(), SECONDS));
        return true;
    }

    /** The player's answer to the held prompt. */
    public static void answer(ServerPlayer player, boolean keep) {
        // If no prompt is held, resolve() returns and nothing happens.
        resolve(player, keep, true);
    }

    /** Store the player's prompt mode; unknown ordinals fall back to ASK. */
    public static void setMode(ServerPlayer player, int ordinal) {
        PlayerProgress progress = FCCapabilities.get(player);
        // byOrdinal() normalises the input, so an out-of-range ordinal is stored as ASK's ordinal.
        progress.setCatchMode(Mode.byOrdinal(ordinal).ordinal());
        FCCapabilities.sync(player, progress);
    }

    private static void resolve(ServerPlayer player, boolean keep, boolean tell) {
        // Removing the entry first makes each held catch resolve at most once, whichever path gets
        // there first.
        Pending pending = PENDING.remove(player.m_20148_());
        if (pending == null) return;

        if (keep) {
            for (ItemStack fish : pending.fish()) deliver(player, fish);
        } else if (tell) {
            player.m_5661_(Component.m_237110_("catch.velvarix.released",
                    new Object[]{pending.fish().get(0).m_41786_()}).m_130940_(ChatFormatting.GRAY), true);
            player.m_284548_().m_5594_(null, player.m_20183_(),
                    SoundEvents.f_11938_, SoundSource.PLAYERS, 0.7f, 1.2f);
        }
    }

    /** Keep a caught fish: player inventory first, ship cargo next, and
     *  whatever is left is handed to the player by ItemHandlerHelper. */
    public static void deliver(ServerPlayer player, ItemStack stack) {
        ItemStack give = stack.m_41777_();
        // Return only if the inventory took the whole stack. A partial add leaves the remainder in
        // give.
        if (player.m_150109_().m_36054_(give) && give.m_41619_()) return;

        PlayerProgress progress = FCCapabilities.get(player);

        int slots = progress.ship().cargoSlots();
        // insertItem returns what did not fit. The loop stops as soon as nothing is left.
        for (int slot = 0; slot < slots && !give.m_41619_(); slot++) {
            give = progress.cargo().insertItem(slot, give, false);
        }

        // Whatever the cargo could not take goes to the player, dropping at
        // their feet if there is no room.
        if (!give.m_41619_()) ItemHandlerHelper.giveItemToPlayer(player, give);
        // The progress is marked dirty whenever the inventory did not take everything, even if
        // cargo ended up unchanged.
        progress.markDirty();
    }

    /** Time out pending prompts, checked every ten ticks. */
    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Prompts are checked every ten ticks, so a timeout can resolve up to nine ticks after its
        // deadline.
        if (server == null || server.m_129921_() % 10 != 0) return;

        // Iterate over a copy because resolve() removes entries from PENDING during the loop.
        for (UUID id : List.copyOf(PENDING.keySet())) {
            Pending pending = PENDING.get(id);
            ServerPlayer player = server.m_6846_().m_11259_(id);
            // A player who is no longer online has the entry dropped without delivery. onLogout
            // normally resolves it before this point.
            if (player == null) { PENDING.remove(id); continue; }
            // Lapsing reads as keeping: not answering is not an objection, and
            // a catch the player wandered off from must not vanish.
            if (server.m_129921_() >= pending.until()) resolve(player, true, false);
        }
    }

    /** A pending catch is kept when the player logs out. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out counts as keeping, the same as a lapse.
        if (event.getEntity() instanceof ServerPlayer player) resolve(player, true, false);
    }

    /** The player's catch-prompt modes; {@link #byOrdinal} falls back to ASK. */
    public enum Mode {
        ASK, UNCOUNTED, NEVER;

        public Mode next() {
            Mode[] all = values();
            // Cycles ASK, UNCOUNTED, NEVER and then wraps back to ASK.
            return all[(ordinal() + 1) % all.length];
        }

        public String translationKey() {
            return "catch.velvarix.mode." + name().toLowerCase(Locale.ROOT);
        }

        public static Mode byOrdinal(int ordinal) {
            Mode[] all = values();
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : ASK;
        }
    }
}
