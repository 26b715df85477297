package com.velvarix.client;

import com.velvarix.VelvaRixConfig;
import com.velvarix.feed.FeedKind;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** How much of the HUD to show: always everything, always the simple trim, or decided automatically from the player's
 *  progress. In auto mode the switch to the full HUD is announced once in the feed. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class HudLevel {
    public enum Mode {
        /** Full HUD once the player has learned the basics. */
        AUTO("auto"),
        /** Always the simple trim. */
        SIMPLE("simple"),
        /** Everything, always. */
        FULL("full");

        final String id;

        Mode(String id) { this.id = id; }

        public Component label() { return Component.m_237115_("velvarix.options.hud." + id); }

        /**
         * Cycles AUTO, SIMPLE, FULL and back to AUTO, following declaration order.
         */
        public Mode next() { return values()[(ordinal() + 1) % values().length]; }
    }

    private HudLevel() {}

    /**
     * Falls back to AUTO both before the config has loaded and for any id that matches no mode.
     */
    public static Mode mode() {
        if (!VelvaRixConfig.SPEC.isLoaded()) return Mode.AUTO;
        String id = VelvaRixConfig.CONFIG.hudLevel.get();
        for (Mode mode : Mode.values()) if (mode.id.equals(id)) return mode;
        return Mode.AUTO;
    }

    public static void set(Mode mode) {
        if (!VelvaRixConfig.SPEC.isLoaded()) return; // config not loaded yet: nothing to write to
        VelvaRixConfig.CONFIG.hudLevel.set(mode.id);
        VelvaRixConfig.save();
    }

    /** Last seen full/simple state in auto mode, or null before the first check in this world, so the unlock is only
     *  announced as a change. */
    private static Boolean wasFull;

    public static boolean full() {
        return switch (mode()) {
            case FULL -> true;
            case SIMPLE -> false;
            case AUTO -> learned();
        };
    }

    /** Auto mode: simple while onboarding runs, full once the tutorial is past the repair step or the player has a ship. */
    private static boolean learned() {
        // Before the guide data is ready, auto mode shows the full HUD rather than guess.
        if (!GuideStore.ready()) return true;
        if (Onboarding.active()) return false;
        // The comparison is on enum ordinals, so it depends on the order of Tutorial.Step.
        return Tutorial.completed() > Tutorial.Step.REPAIR.ordinal() // tutorial finished past the repair step
                || ClientProgress.get().ship().hasShip(); // or already owns a ship
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) { wasFull = null; return; } // next world re-learns the state without announcing

        // The check runs once every 40 player ticks, not every tick.
        if (mc.f_91074_.f_19797_ % 40 != 0) return;
        // Outside auto mode wasFull is left as it was, so switching back to auto can announce if
        // the state changed meanwhile.
        if (mode() != Mode.AUTO || !GuideStore.ready()) return;

        boolean now = full();
        // Announced only on the change from simple to full.
        if (wasFull != null && !wasFull && now) FeedOverlay.push(FeedKind.CHAPTER, Component.m_237115_("velvarix.hud.unlocked"));
        wasFull = now;
    }

}
