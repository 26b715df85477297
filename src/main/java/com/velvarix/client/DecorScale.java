/*
 * Keeps the client's size choice as an index into DecorBlock.SCALES, starting at 2, and exposes
 * the matching scale through current(), which DecorGhost uses to size its preview. onScroll moves
 * the index one step per scroll event, but only while a sized item is held and no screen is open,
 * and it clamps the step to the held item's maximum. The index is sent through FCNetwork on each
 * real change, on each set() call and on login.
 */
package com.velvarix.client;

import com.velvarix.block.DecorBlock;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SDecorScale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Size of the piece in your hand, scrolled with Ctrl.
 *
 * The chosen size is sent to the server.
 */
@net.minecraftforge.api.distmarker.OnlyIn(net.minecraftforge.api.distmarker.Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class DecorScale {

    /** Index into {@link DecorBlock#SCALES}. */
    private static int index = 2;

    private DecorScale() {}

    public static float current() {
        // The index is clamped wherever it is written, so this lookup stays inside the table.
        return DecorBlock.SCALES[index];
    }

    public static void set(int to) {
        // This clamps to the whole table rather than maxIndex, and it sends even when the value
        // did not change.
        index = Math.max(0, Math.min(DecorBlock.SCALES.length - 1, to));
        tell();
    }

    /** Highest scale index allowed for the stack: up to its decor kind's maximum, otherwise 1.5. */
    static int maxIndex(net.minecraft.world.item.ItemStack stack) {
        // The result is the last index whose scale is at most cap plus 1e-3, the tolerance
        // absorbing float rounding; it is 0 when no entry fits.
        float cap = stack.m_41720_() instanceof net.minecraft.world.item.BlockItem bi
                && bi.m_40614_() instanceof DecorBlock d
                ? d.kind().maxScale() : 1.5f;
        int i = 0;
        for (int s = 0; s < DecorBlock.SCALES.length; s++)
            if (DecorBlock.SCALES[s] <= cap + 1e-3f) i = s;
        return i;
    }

    /**
     * FishTankBlock items count as sized too, but maxIndex gives them the 1.5 cap.
     */
    static boolean sized(net.minecraft.world.item.ItemStack stack) {
        return stack.m_41720_() instanceof net.minecraft.world.item.BlockItem bi
                && (bi.m_40614_() instanceof DecorBlock || bi.m_40614_() instanceof com.velvarix.block.FishTankBlock);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        var mc = Minecraft.m_91087_();
        // Otherwise the scroll is left alone for normal handling.
        if (mc.f_91074_ == null || mc.f_91080_ != null || !Screen.m_96639_()
                || !sized(mc.f_91074_.m_21205_())) return;
        double d = event.getScrollDelta();
        if (d == 0) return;
        // Cancelled at HIGH priority so the same scroll is not handled normally as well.
        event.setCanceled(true);
        int max = maxIndex(mc.f_91074_.m_21205_());
        // Moves one step per event whatever the delta's size; at index 2 with a max of 2,
        // scrolling up stays at 2.
        int next = Math.max(0, Math.min(max, index + (d > 0 ? 1 : -1)));
        if (next != index) {
            index = next;
            tell();
            // Pitch rises 0.15 per index step.
            mc.f_91074_.m_5496_(net.minecraft.sounds.SoundEvents.f_12490_.m_203334_(), 0.3f, 0.8f + index * 0.15f);
        }
        // The size is shown even when clamped, as a whole percent: a scale of 1.25 would show 125.
        mc.f_91074_.m_5661_(
                net.minecraft.network.chat.Component.m_237110_("decor.velvarix.size_set",
                        Math.round(current() * 100)).m_130940_(net.minecraft.ChatFormatting.AQUA), true);
    }

    /** Sends the current size again on login. */
    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        tell();
    }

    private static void tell() {
        // Sending is skipped while m_91403_ is null, which is why onLogin sends again.
        if (Minecraft.m_91087_().m_91403_() == null) return;
        FCNetwork.toServer(new C2SDecorScale(index));
    }
}
