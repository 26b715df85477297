package com.velvarix.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Floating damage numbers above wounded mobs.
 *
 * <p>Health of nearby living entities is sampled on the client tick, and a number is made from
 * each drop. The numbers hang in the world where the hit was and rise as they fade.
 *
 * <p>They are drawn on {@link RenderLevelStageEvent.Stage#AFTER_PARTICLES} as camera-facing text
 * in see-through mode, so they show through whatever is in front of them.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class DamagePopups {

    /** How far out health is tracked. */
    private static final double WATCH_RANGE = 40.0;
    /** Lifetime in ticks. */
    private static final int LIFE = 26;
    /** Blocks risen per tick. */
    private static final float RISE = 0.045F;
    /** World size of one text pixel. */
    private static final float SCALE = 0.023F;
    /** Drops smaller than this are not shown. */
    private static final float MIN_SHOWN = 0.5F;

    private static final int PLAIN = 0xFFF3F6FA;
    private static final int HEAVY = 0xFFFFCE54; // a heavy hit
    private static final int OWN = 0xFFE8564A;   // damage to the player

    /** One number in flight. World position so it stays where the wound was. */
    private static final class Popup {
        double x;
        double y;
        double z;
        final double driftX;
        final double driftZ;
        final String text;
        final int colour;
        final float weight;
        int age;

        Popup(Vec3 at, String text, int colour, float weight, double driftX, double driftZ) {
            this.x = at.f_82479_;
            this.y = at.f_82480_;
            this.z = at.f_82481_;
            this.text = text;
            this.colour = colour;
            this.weight = weight;
            this.driftX = driftX;
            this.driftZ = driftZ;
        }
    }

    /**
     * Last seen health per entity id, so each tick compares against the one before.
     */
    private static final Map<Integer, Float> HEALTH = new HashMap<>();
    private static final List<Popup> LIVE = new ArrayList<>();
    /** Cap on popups in flight; the oldest is dropped first. */
    private static final int MAX_LIVE = 48;

    private DamagePopups() {}

    public static void clear() {
        HEALTH.clear();
        LIVE.clear();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();

        // Age what is already in flight, even while paused.
        Iterator<Popup> it = LIVE.iterator();
        while (it.hasNext()) {
            Popup popup = it.next();
            popup.age++;
            popup.x += popup.driftX;
            popup.z += popup.driftZ;
            // Popups expire by age even while paused, since the aging runs before the pause check.
            if (popup.age >= LIFE) it.remove();
        }

        // Sampling pauses with the game, so health lost during the pause shows as one drop once it
        // resumes.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) {
            // Forget tracked health once the world is gone.
            if (mc.f_91073_ == null) HEALTH.clear();
            return;
        }

        AABB around = mc.f_91074_.m_20191_().m_82400_(WATCH_RANGE);
        Set<Integer> seen = new HashSet<>();
        for (Entity entity : mc.f_91073_.m_6249_((Entity) null, around, e -> e instanceof LivingEntity)) {
            LivingEntity living = (LivingEntity) entity;
            int id = living.m_19879_();
            seen.add(id);
            float now = living.m_21223_();
            // The first sighting of an id only records health, so a mob coming into range shows no
            // number.
            Float before = HEALTH.put(id, now);
            // A mob that is no longer alive shows no number, but its health is still stored.
            if (before == null || !living.m_6084_()) continue;
            float delta = before - now;
            if (Math.abs(delta) < MIN_SHOWN) continue;
            if (delta <= 0) continue; // healed

            boolean self = living == mc.f_91074_;
            // For a mob with 100 max health, a hit must be at least 12; a floor of 6 keeps small
            // mobs from flagging every hit.
            boolean heavy = delta >= Math.max(6.0F, living.m_21233_() * 0.12F);
            add(living, format(delta), self ? OWN : heavy ? HEAVY : PLAIN,
                    self ? 1.15F : heavy ? 1.3F : 1.0F);
        }
        // Ids out of range or gone are dropped, so a mob coming back is seen fresh and the map
        // stays bounded.
        HEALTH.keySet().retainAll(seen);
    }

    /** Rounded to the nearest whole point, never below one. */
    private static String format(float amount) {
        // Rounds half up: 2.5 shows "3", 0.4 would show "0", so a floor of "1" is kept.
        int whole = Mth.m_14143_(amount + 0.5F);
        return whole <= 0 ? "1" : String.valueOf(whole);
    }

    private static void add(LivingEntity living, String text, int colour, float weight) {
        // With the list full, the oldest popup is dropped before a new one is added.
        if (LIVE.size() >= MAX_LIVE) LIVE.remove(0);
        // Seeded from the mob and its age, so offsets vary between mobs and between ticks.
        Random spread = new Random(living.m_19879_() * 31L + living.f_19797_);
        Vec3 at = new Vec3(
                living.m_20185_() + (spread.nextDouble() - 0.5) * living.m_20205_() * 0.7,
                living.m_20186_() + living.m_20206_() * 0.75,
                living.m_20189_() + (spread.nextDouble() - 0.5) * living.m_20205_() * 0.7);
        LIVE.add(new Popup(at, text, colour, weight,
                (spread.nextDouble() - 0.5) * 0.012, (spread.nextDouble() - 0.5) * 0.012));
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (LIVE.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91066_.f_92062_) return;

        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        Font font = mc.f_91062_;
        float partial = event.getPartialTick();

        for (Popup popup : LIVE) {
            // The partial tick smooths rise and fade between ticks; life runs 0 to 1 over LIFE
            // ticks.
            float life = (popup.age + partial) / LIFE;
            if (life >= 1.0F) continue;
            // Grow in, hold, then fade out.
            float pop = life < 0.12F ? life / 0.12F : 1.0F;
            // At life 0.8 the fade is 0.5, an alpha of about 128.
            float fade = life > 0.6F ? 1.0F - (life - 0.6F) / 0.4F : 1.0F;
            int alpha = Mth.m_14045_(Math.round(fade * 255), 0, 255);
            // Nearly clear text is skipped rather than drawn.
            if (alpha <= 4) continue;

            double dx = popup.x - camera.f_82479_;
            double dy = popup.y + (popup.age + partial) * RISE - camera.f_82480_;
            double dz = popup.z - camera.f_82481_;

            float scale = SCALE * popup.weight * (0.6F + pop * 0.4F);
            pose.m_85836_();
            pose.m_85837_(dx, dy, dz);
            pose.m_252781_(event.getCamera().m_253121_());
            // X and Y are negated so the camera-facing text reads the right way up and not
            // mirrored.
            pose.m_85841_(-scale, -scale, scale);

            Component text = Component.m_237113_(popup.text);
            float x = -font.m_92852_(text) / 2.0F;
            // The fade alpha replaces the colour's own alpha byte.
            int colour = (alpha << 24) | (popup.colour & 0x00FFFFFF);
            int shadow = Math.round(alpha * 0.75F) << 24;
            // Shadow first, drawn a pixel down-right, so a pale number stays readable.
            font.m_272077_(text, x + 1, 1, shadow, false, pose.m_85850_().m_252922_(),
                    buffers, Font.DisplayMode.SEE_THROUGH, 0, 15728880);
            font.m_272077_(text, x, 0, colour, false, pose.m_85850_().m_252922_(),
                    buffers, Font.DisplayMode.SEE_THROUGH, 0, 15728880);
            pose.m_85849_();
        }
        // The buffer is flushed here so the see-through text is drawn now, after the world.
        buffers.m_109911_();
    }
}
