package com.velvarix.sea;

import com.velvarix.duel.Spleef;
import com.velvarix.server.Acts;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.common.Mod;

/**
 * Answers the "events_get" request with a snapshot of the open sea's live
 * events: titan and shark status, the active drop, spleef, and sea bounds.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class SeaEvents {

    static {
        // Registered in a static initializer, so the handler exists once the class is loaded; the
        // reply goes only to the requesting player.
        Acts.on("events_get", (sp, m) -> Acts.send(sp, "events", snapshot(sp)));
    }

    private SeaEvents() {}

    /**
     * What the player knows about the open sea right now. The drop position is
     * its cache if one is placed, otherwise the spot's centre.
     */
    public static CompoundTag snapshot(ServerPlayer sp) {
        CompoundTag out = new CompoundTag();
        out.m_128365_("titan", SeaTitans.status());
        out.m_128365_("shark", Roamers.status());
        CompoundTag drop = new CompoundTag();
        ServerLevel sea = OpenSea.level(sp.f_8924_);
        // With no sea level loaded, the drop tag stays empty rather than failing.
        SeaDrops d = sea == null ? null : SeaDrops.get(sea);
        if (d != null && d.active() != null) {
            SeaSpot s = d.active();
            BlockPos at = d.cacheOf(s);
            drop.m_128359_("spot", s.id());
            drop.m_128405_("x", at != null ? at.m_123341_() : s.centre().m_123341_());
            drop.m_128405_("z", at != null ? at.m_123343_() : s.centre().m_123343_());
            // Clamped at zero so a drop past its end time reports no time left, never a negative
            // count.
            drop.m_128356_("left", Math.max(0L, d.activeUntil() - System.currentTimeMillis()));
            drop.m_128379_("far", s.far());
        }
        out.m_128365_("drop", drop);
        out.m_128365_("spleef", Spleef.status(sp));
        // Bounds are rounded to whole blocks; a radius of 511.6 is sent as 512.
        out.m_128405_("edge", (int) Math.round(OpenSea.edge()));
        out.m_128405_("near", (int) Math.round(OpenSea.radius()));
        out.m_128379_("atSea", OpenSea.at(sp));
        return out;
    }
}
