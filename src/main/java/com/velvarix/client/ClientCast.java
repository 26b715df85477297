package com.velvarix.client;

import com.velvarix.item.FishingRodItem;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SCastLock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Casting: while the rod is being wound up, an attack click locks the aim.
 * The lock is recorded as the use ticks at that moment and reported to the
 * server with {@link C2SCastLock}; {@link #aimTicks} counts up from it.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ClientCast {
    /** Use ticks when the aim locked; -1 while not locked. */
    private static int lockedAt = -1;

    private ClientCast() {
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (!winding(player)) {
            // Stopping winding, or the HUD becoming active, always clears the lock for the next
            // cast.
            lockedAt = -1;
            return;
        }
        // Drain attack clicks; one after at least three ticks of winding locks the aim.
        if (lockedAt < 0 && mc.f_91080_ == null) {
            boolean clicked = false;
            while (mc.f_91066_.f_92096_.m_90859_()) clicked = true;
            // Clicks before three ticks of winding are used up without locking.
            if (clicked && player.m_21252_() >= 3) {
                lockedAt = player.m_21252_();
                // Sent only once per winding, since lockedAt is then set.
                FCNetwork.toServer(new C2SCastLock());
                player.m_5496_(SoundEvents.f_11939_, 0.35F, 1.6F);
            }
        }
    }

    public static boolean winding(LocalPlayer player) {
        return player != null && player.m_6117_()
                && player.m_21211_().m_41720_() instanceof FishingRodItem
                && !FishingHudState.isActive();
    }

    public static boolean locked() {
        return lockedAt >= 0;
    }

    public static int lockedAt() {
        return lockedAt;
    }

    /** Ticks since the aim locked, or 0 before the lock. */
    public static float aimTicks(LocalPlayer player, float partialTick) {
        if (lockedAt < 0) return 0;
        // Partial tick gives a smooth value between ticks; clamped so it never goes negative.
        return Math.max(0, player.m_21252_() - lockedAt + partialTick);
    }
}
