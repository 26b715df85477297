package com.velvarix.client;

import com.velvarix.client.sound.ShipSounds;
import com.velvarix.entity.ShipEntity;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SHelm;
import com.velvarix.sea.SeaLoot;

import net.minecraft.ChatFormatting;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The helm, when you are at it: camera switch on taking the helm, the brake
 * key sent to the server, and ship sounds.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class HelmControl
{
    /**
     * Helm state from the previous tick; tick() compares against it to spot taking and leaving the
     * helm.
     */
    private static boolean wasAtHelm;
    private static boolean sentBrake;
    /**
     * Camera before taking the helm; null while not at the helm.
     */
    private static CameraType before;

    private HelmControl() {}

    /** Called every tick; notices taking and leaving the helm. */
    public static void tick()
    {
        Minecraft mc = Minecraft.m_91087_();
        ShipEntity ship = ClientSea.helm();
        boolean atHelm = ship != null;

        // The captain looks out, not in: third person back, the sea ahead.
        if (atHelm && !wasAtHelm)
        {
            before = mc.f_91066_.m_92176_();
            // Only a first-person view is switched; a player already in a third-person view keeps
            // it.
            if (before == CameraType.FIRST_PERSON) mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            sentBrake = false;
        }
        else if (!atHelm && wasAtHelm)
        {
            // Restored only if the player left the camera at third-person back; a view changed by
            // hand at the helm is kept.
            if (before != null && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK)
                mc.f_91066_.m_92157_(before);
            before = null;
        }
        wasAtHelm = atHelm;

        ShipSounds.tick();      // ticks whether or not the player is at the helm

        if (!atHelm) return;

        ClientSeaShips.tickHelm();

        // The jump key brakes. With a screen open you are not steering.
        boolean brake = mc.f_91080_ == null && mc.f_91066_.f_92089_.m_90857_();
        ship.setBrake(brake);
        // A packet goes only when brake state flips, not every tick the key is held.
        if (brake != sentBrake)
        {
            sentBrake = brake;
            // Brake is set locally first so the ship responds before the server confirms.
            FCNetwork.toServer(new C2SHelm(brake));
        }
    }

    public static void reset()
    {
        // sentBrake is not cleared here, but taking the helm again clears it.
        wasAtHelm = false;
        before = null;
        ShipSounds.stop();
    }

    /** A hint on the book, and a warning line on unsecured sea loot. */
    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event)
    {
        if (event.getItemStack().m_150930_(Items.f_42690_))
            event.getToolTip().add(Component.m_237115_("armory.velvarix.book_tooltip")
                .m_130940_(ChatFormatting.DARK_AQUA));

        if (!SeaLoot.unsecured(event.getItemStack())) return;
        event.getToolTip().add(SeaLoot.tooltip());
    }
}
