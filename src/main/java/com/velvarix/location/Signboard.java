package com.velvarix.location;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;

/**
 * A {@link Display.TextDisplay} spawned server-side: a plain text sign that shows to
 * every player in range.
 */
public final class Signboard {

    private static final int BACKGROUND = 0;

    private Signboard() {
    }

    /**
     * Spawn a sign displaying {@code text}, scaled to {@code scale} on every axis. The
     * entity is placed exactly at {@code (x, y, z)}. Returns null if the entity could
     * not be created.
     */
    public static Display.TextDisplay create(ServerLevel level, double x, double y, double z,
            Component text, float scale, String... tags) {
        // Null when the entity type cannot be created in this level; callers must handle a null
        // sign.
        Display.TextDisplay display = EntityType.f_268607_.m_20615_(level);
        if (display == null) {
            return null;
        }
        display.m_7678_(x, y, z, 0.0F, 0.0F);

        // Round-trips the entity through its saved form so display fields with no public setter
        // can be written, then loaded back.
        CompoundTag nbt = display.m_20240_(new CompoundTag());
        nbt.m_128359_("text", Component.Serializer.m_130703_(text));
        nbt.m_128359_("billboard", "center");
        nbt.m_128359_("alignment", "center");
        // ARGB 0: fully transparent background.
        nbt.m_128405_("background", BACKGROUND);
        // Text wider than this wraps onto further lines.
        nbt.m_128405_("line_width", 240);
        nbt.m_128379_("shadow", false);
        nbt.m_128379_("see_through", false);
        // Byte -1 is 0xFF, full text opacity.
        nbt.m_128344_("text_opacity", (byte) -1);
        nbt.m_128365_("brightness", brightness());
        nbt.m_128365_("transformation", transform(scale));
        // No interpolation between state changes.
        nbt.m_128405_("interpolation_duration", 0);
        nbt.m_128405_("start_interpolation", 0);
        // Loading the edited tag applies every field above at once; tags and spawning follow so
        // they are not overwritten by it.
        display.m_20258_(nbt);

        for (String tag : tags) {
            display.m_20049_(tag);
        }
        level.m_7967_(display);
        return display;
    }

    /**
     * Change the text a sign displays, without respawning it.
     */
    public static void retext(Display.TextDisplay display, Component text) {
        // A removed or null sign is ignored, so callers may pass a stale reference.
        if (display == null || !display.m_6084_()) {
            return;
        }
        // Only text and background are changed; every other field comes back from the entity's own
        // saved state unchanged.
        CompoundTag nbt = display.m_20240_(new CompoundTag());
        nbt.m_128359_("text", Component.Serializer.m_130703_(text));
        // Re-assert the transparent background as well.
        nbt.m_128405_("background", BACKGROUND);
        display.m_20258_(nbt);
    }

    /** Identity rotation, uniform scale. */
    private static CompoundTag transform(float scale) {
        CompoundTag t = new CompoundTag();
        t.m_128365_("translation", floats(0.0F, 0.0F, 0.0F));
        t.m_128365_("scale", floats(scale, scale, scale));
        // Both rotations are the identity quaternion (x, y, z, w) = (0, 0, 0, 1).
        t.m_128365_("left_rotation", floats(0.0F, 0.0F, 0.0F, 1.0F));
        t.m_128365_("right_rotation", floats(0.0F, 0.0F, 0.0F, 1.0F));
        return t;
    }

    private static CompoundTag brightness() {
        CompoundTag b = new CompoundTag();
        // 15 is full light, so the sign reads the same by day, night or underground.
        b.m_128405_("sky", 15);
        b.m_128405_("block", 15);
        return b;
    }

    private static ListTag floats(float... values) {
        ListTag list = new ListTag();
        for (float value : values) {
            list.add(FloatTag.m_128566_(value));
        }
        return list;
    }

}
