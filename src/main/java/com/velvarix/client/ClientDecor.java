package com.velvarix.client;

import com.velvarix.block.DecorBlock;
import com.velvarix.location.LocationManager;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Decor ownership on the client, pushed from the server as a bit mask with one
 * bit per decor kind. Nothing here is persistent.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ClientDecor {

    private static long mask;

    private ClientDecor() {
    }

    /**
     * The whole mask is replaced, not merged, so each push carries the full ownership set.
     */
    public static void accept(long value) {
        mask = value;
    }

    public static boolean has(DecorBlock.Kind kind) {
        // One bit per kind ordinal in a long, so this holds only for kinds with ordinal below 64;
        // reordering the enum changes which bit means which kind.
        return (mask & (1L << kind.ordinal())) != 0L;
    }

    /**
     * While a decor block is in hand, once a second: a hint for a kind not yet
     * owned, a reminder for one already owned, plus the current placement size.
     */
    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Skipped with any screen open and sent only on ticks that are multiples of 20, that is
        // once a second.
        if (mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91074_.f_19797_ % 20 != 0
                // No hint while the placement preview is active
                || DecorGhost.isBuilding()) {
            return;
        }
        if (!(mc.f_91074_.m_21205_().m_41720_() instanceof BlockItem item)
                || !(item.m_40614_() instanceof DecorBlock decor)) {
            return;
        }
        // Compares the dimension key itself with the islands location.
        boolean islands = mc.f_91073_ != null && mc.f_91073_.m_46472_().equals(LocationManager.ISLANDS);
        Component bonus = Component.m_237115_("decor.velvarix.bonus." + decor.kind().id());
        // Outside the islands the hint says where the bonus applies
        mc.f_91074_.m_5661_((islands
                ? Component.m_237110_(has(decor.kind()) ? "decor.velvarix.hint_have" : "decor.velvarix.hint_place", bonus)
                : Component.m_237110_("decor.velvarix.hint_island", bonus)).m_6881_()
                .m_130940_(has(decor.kind()) ? ChatFormatting.GRAY : ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_("  ·  ").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(Component.m_237110_("decor.velvarix.size_hint",
                        Math.round(DecorScale.current() * 100f)).m_130940_(ChatFormatting.AQUA)), true);
    }

    /**
     * Ownership is forgotten entirely; has() then reports false for every kind until the next
     * push.
     */
    public static void clear() {
        mask = 0L;
    }
}
