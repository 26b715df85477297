/*
 * Holds case prizes back for DELAY_MS, then hands them out. Item and scroll prizes are appended as
 * timestamped entries to a list in the player's persisted tag data, and the player's uuid is
 * marked as waiting. At the end of each server tick, online waiting players receive their due
 * entries. At login, every stored entry is delivered regardless of its time. A separate in-memory
 * queue, fed by later, runs arbitrary tasks on that same tick once their delay has passed.
 */
package com.velvarix.economy;

import com.velvarix.inventory.Backpacks;
import com.velvarix.skills.Skills;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Отложенная выдача призов из кейсов. Призы хранятся в сохраняемых данных
 * игрока, поэтому переживают смерть и перезаход; при входе выдаётся всё
 * накопленное сразу.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class CaseDelivery {
    /**
     * An entry made at time t becomes deliverable on the first tick at or after t + 5300 ms.
     */
    public static final long DELAY_MS = 5_300L;
    private static final String KEY = "velvarix_case_prizes";

    private static final Set<UUID> WAITING = ConcurrentHashMap.newKeySet();

    private record Later(long due, Runnable task) {}
    private static final List<Later> LATER = new CopyOnWriteArrayList<>();

    private CaseDelivery() {}

    public static void later(Runnable task) {
        LATER.add(new Later(System.currentTimeMillis() + DELAY_MS, task));
    }

    /**
     * Reading a missing compound or list yields a new tag that is not attached to anything, so
     * each one is put into its parent. Without that, added entries would not be saved.
     */
    private static ListTag list(Player player) {
        CompoundTag data = player.getPersistentData();
        CompoundTag kept = data.m_128469_(Player.PERSISTED_NBT_TAG);
        if (!data.m_128441_(Player.PERSISTED_NBT_TAG)) data.m_128365_(Player.PERSISTED_NBT_TAG, kept);
        ListTag held = kept.m_128437_(KEY, 10);
        if (!kept.m_128441_(KEY)) kept.m_128365_(KEY, held);
        return held;
    }

    public static void item(ServerPlayer player, ItemStack stack) {
        CompoundTag entry = new CompoundTag();
        entry.m_128356_("Due", System.currentTimeMillis() + DELAY_MS);
        // The stack is stored as tag data, so it is rebuilt into an item only at delivery.
        entry.m_128365_("Item", stack.m_41739_(new CompoundTag()));
        list(player).add(entry);
        WAITING.add(player.m_20148_());
    }

    public static void scrolls(ServerPlayer player, int count, int minTier) {
        CompoundTag entry = new CompoundTag();
        entry.m_128356_("Due", System.currentTimeMillis() + DELAY_MS);
        entry.m_128405_("Scrolls", count);
        entry.m_128405_("MinTier", minTier);
        list(player).add(entry);
        WAITING.add(player.m_20148_());
    }

    private static void deliver(ServerPlayer player, boolean everything) {
        ListTag held = list(player);
        long now = System.currentTimeMillis();
        for (int i = 0; i < held.size(); i++) {
            CompoundTag entry = held.m_128728_(i);
            if (!everything && entry.m_128454_("Due") > now) continue;
            // The entry is removed before it is paid out, and i steps back so the entry that
            // shifts into this index is not skipped.
            held.remove(i--);
            if (entry.m_128441_("Item")) {
                ItemStack prize = ItemStack.m_41712_(entry.m_128469_("Item"));
                // A stack that reads back empty gives nothing, and so does a scroll entry with a
                // count of zero or less.
                if (!prize.m_41619_()) Backpacks.give(player, prize);
            } else if (entry.m_128451_("Scrolls") > 0) {
                Skills.freeRolls(player, entry.m_128451_("Scrolls"), entry.m_128451_("MinTier"));
            }
            // Приз кладётся мимо открытого меню, поэтому изменения
            // рассылаются клиенту явно.
            player.f_36095_.m_38946_();
        }
        // The player stays waiting while any entry remains, including entries that are not yet
        // due.
        if (held.isEmpty()) WAITING.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!LATER.isEmpty()) {
            long now = System.currentTimeMillis();
            // The copy-on-write list iterates over a snapshot, so tasks can be removed or added
            // during the loop. Each task is removed before it runs.
            for (Later task : LATER) {
                if (task.due() > now) continue;
                LATER.remove(task);
                task.task().run();
            }
        }
        if (WAITING.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (UUID id : Set.copyOf(WAITING)) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            // Offline players leave the set. Their entries stay in the tag data until the next
            // login.
            if (player == null) { WAITING.remove(id); continue; }
            deliver(player, false);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && !list(player).isEmpty()) {
            deliver(player, true);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && !list(player).isEmpty()) {
            // Marks a respawned player with pending entries as waiting again, so the tick resumes
            // their normal schedule.
            WAITING.add(player.m_20148_());
        }
    }
}
