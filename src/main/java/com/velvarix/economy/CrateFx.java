package com.velvarix.economy;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

/**
 * Shared plumbing for the display-entity FX used by the crate opening animations.
 *
 * <p>Item and text displays are spawned once and then updated in place by rewriting
 * their saved data; a transformation change with an interpolation duration makes the
 * client lerp between the two states. Every spawned entity carries {@link #TAG}.
 */
final class CrateFx {

    static final String TAG = "velvarix_crate_fx";

    private CrateFx() {
    }

    /** An item display with the given rotation (degrees about Y), height and scale. */
    static Display.ItemDisplay block(ServerLevel level, BlockPos at, ItemStack stack,
                                     float yDeg, float dy, float scale) {
        // Spawning can fail and yield null; callers must handle a null display, and nothing has
        // been added to the level yet in that case.
        Display.ItemDisplay display = EntityType.f_268643_.m_20615_(level);
        if (display == null) {
            return null;
        }
        // Centres the display on the block: a block at (10, 64, -3) puts it at (10.5, 64.5, -2.5).
        display.m_7678_(at.m_123341_() + 0.5D, at.m_123342_() + 0.5D, at.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The entity's current state is saved, edited and loaded back, so any key not set here
        // keeps its saved value.
        CompoundTag tag = display.m_20240_(new CompoundTag());
        tag.m_128365_("item", stack.m_41739_(new CompoundTag()));
        tag.m_128359_("item_display", "none");
        tag.m_128365_("transformation", transform(0.0F, dy, 0.0F, yDeg, scale));
        // A duration of zero places the spawn transformation at once, with no lerp from a default
        // state.
        tag.m_128405_("interpolation_duration", 0);
        tag.m_128405_("start_interpolation", 0);
        tag.m_128350_("shadow_radius", 0.0F);
        display.m_20258_(tag);
        // Every FX entity carries this tag, so it can be found and removed later by tag alone.
        display.m_20049_(TAG);
        // The entity is added to the level only after its data is loaded, so it appears already
        // configured.
        level.m_7967_(display);
        return display;
    }

    /** An item display for the prize reveal, lit at full brightness. */
    static Display.ItemDisplay prize(ServerLevel level, double x, double y, double z,
                                     ItemStack stack, float scale) {
        Display.ItemDisplay display = EntityType.f_268643_.m_20615_(level);
        if (display == null) {
            return null;
        }
        display.m_7678_(x, y, z, 0.0F, 0.0F);
        CompoundTag tag = display.m_20240_(new CompoundTag());
        tag.m_128365_("item", stack.m_41739_(new CompoundTag()));
        // "ground" renders the stack as it looks when dropped, unlike the untransformed "none" in
        // block.
        tag.m_128359_("item_display", "ground");
        tag.m_128365_("transformation", transform(0.0F, 0.0F, 0.0F, 0.0F, scale));
        tag.m_128405_("interpolation_duration", 0);
        tag.m_128405_("start_interpolation", 0);
        // Full sky and block light keep the prize bright in dark places.
        tag.m_128365_("brightness", brightness());
        tag.m_128350_("shadow_radius", 0.0F);
        display.m_20258_(tag);
        display.m_20049_(TAG);
        level.m_7967_(display);
        return display;
    }

    /** A text display; billboarded so it always faces the viewer. */
    static Display.TextDisplay text(ServerLevel level, double x, double y, double z,
                                    Component text, int background, float scale, int lineWidth) {
        Display.TextDisplay display = EntityType.f_268607_.m_20615_(level);
        if (display == null) {
            return null;
        }
        display.m_7678_(x, y, z, 0.0F, 0.0F);
        CompoundTag tag = display.m_20240_(new CompoundTag());
        tag.m_128359_("text", Component.Serializer.m_130703_(text));
        tag.m_128359_("billboard", "center");
        tag.m_128359_("alignment", "center");
        tag.m_128405_("background", background);
        tag.m_128405_("line_width", lineWidth);
        tag.m_128379_("shadow", false);
        tag.m_128379_("see_through", false);
        // Byte 0xFF is -1 as a signed byte, which reads back as full opacity.
        tag.m_128344_("text_opacity", (byte) 0xFF);
        tag.m_128365_("brightness", brightness());
        tag.m_128365_("transformation", transform(0.0F, 0.0F, 0.0F, 0.0F, scale));
        tag.m_128405_("interpolation_duration", 0);
        tag.m_128405_("start_interpolation", 0);
        display.m_20258_(tag);
        display.m_20049_(TAG);
        level.m_7967_(display);
        return display;
    }

    /** Recolours an existing display's glow and turns glowing on. */
    static void glow(Display display, int rgb) {
        // A removed or never-added display is ignored, so callers may keep stale references.
        if (display == null || !display.m_6084_()) {
            return;
        }
        CompoundTag tag = display.m_20240_(new CompoundTag());
        // Only the low 24 bits are kept, so any alpha or high bits passed in are dropped.
        tag.m_128405_("glow_color_override", rgb & 0xFFFFFF);
        display.m_20258_(tag);
        // The override colour shows only while the entity glows, so glowing is switched on after
        // the colour is set.
        display.m_146915_(true);
    }

    /** Replaces a text display's text. */
    static void retext(Display.TextDisplay display, Component text) {
        if (display == null || !display.m_6084_()) {
            return;
        }
        CompoundTag tag = display.m_20240_(new CompoundTag());
        tag.m_128359_("text", Component.Serializer.m_130703_(text));
        display.m_20258_(tag);
    }

    /** Morphs the live display toward a new transformation over the given ticks. */
    static void morph(Display display, float dx, float dy, float dz, float yDeg,
                      float scale, int ticks) {
        if (display == null || !display.m_6084_()) {
            return;
        }
        CompoundTag tag = display.m_20240_(new CompoundTag());
        tag.m_128365_("transformation", transform(dx, dy, dz, yDeg, scale));
        // The client lerps from the current transformation to this one over these ticks; zero
        // jumps straight there.
        tag.m_128405_("interpolation_duration", ticks);
        // Zero starts the lerp on the next update; without it the change would not interpolate
        // from the current state.
        tag.m_128405_("start_interpolation", 0);
        display.m_20258_(tag);
    }

    /**
     * A transformation tag: a translation, a uniform scale and a yaw (degrees about Y)
     * as the left rotation; the right rotation is the identity.
     */
    static CompoundTag transform(float dx, float dy, float dz, float yDeg, float scale) {
        CompoundTag t = new CompoundTag();
        t.m_128365_("translation", floats(dx, dy, dz));
        t.m_128365_("scale", floats(scale, scale, scale));
        // A yaw of 90 degrees gives about (0, 0.7071, 0, 0.7071) as x, y, z, w.
        Quaternionf rot = new Quaternionf().rotationY((float) Math.toRadians(yDeg));
        t.m_128365_("left_rotation", floats(rot.x, rot.y, rot.z, rot.w));
        t.m_128365_("right_rotation", floats(0.0F, 0.0F, 0.0F, 1.0F));
        return t;
    }

    private static CompoundTag brightness() {
        CompoundTag b = new CompoundTag();
        b.m_128405_("sky", 15);
        b.m_128405_("block", 15);
        return b;
    }

    /**
     * The order of values is kept, which the transformation keys rely on: x, y, z for vectors and
     * x, y, z, w for quaternions.
     */
    private static ListTag floats(float... values) {
        ListTag list = new ListTag();
        for (float v : values) {
            list.add(FloatTag.m_128566_(v));
        }
        return list;
    }
}
