package com.velvarix.client.anim;

import com.velvarix.client.ClientHeart;
import com.velvarix.client.cinema.Cinema;
import com.velvarix.client.screen.NpcDialogScreen;
import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.npc.Heart;

import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The client's NPC idle-acting loop: it watches the islanders near the player and
 * plays {@code npc_talk} while their dialogue is open, turns and waves at a player who
 * walks up, and otherwise holds the character's base gesture ({@link #base}) with an
 * occasional one-shot gesture in between.
 *
 * <p>Visual-only: it never changes an entity goal or AI — posture lives in the
 * {@link Puppet}, which the renderer consumes. Actors of a {@link Cinema} scene are
 * left alone.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class NpcBrain {

    /** Only think about islanders this near the player. */
    private static final double RANGE = 48;

    /** The one-shot gestures played between rests. */
    private static final String[] GESTURES = {
            "npc_look_around", "npc_scratch_head", "npc_stretch", "npc_shade_eyes", "npc_nod"
    };

    private static final Random RANDOM = new Random();
    /** Real-ms time of the last render pass, for frame-rate-independent turn easing. */
    private static long lastFrame;

    private NpcBrain() {}

    /**
     * Base gesture for a character by face id — the pose they keep when nothing asks
     * of them. Faces outside the heart range fall through to {@code npc_idle}, except
     * face 103, which reads.
     */
    public static String base(IslanderEntity npc) {
        int face = npc.face();
        // Faces 120 and above map onto Heart.Who by ordinal, so reordering that enum changes which
        // gesture each face gets.
        int board = face - 120;
        if (board >= 0 && board < Heart.Who.values().length) {
            return switch (Heart.Who.values()[board]) {
                case HELGA -> "npc_arms_crossed";
                case MARTA, SAM -> "npc_hands_hips";
                case BORN -> "npc_arms_crossed";
                case FINEAS -> "npc_inspect";
                case CORVUS -> "npc_read";
                case ILYA -> "npc_cold";
                // Frozen until the story reaches stage 27, then ordinary.
                case NAYA -> ClientHeart.stage() < 27 ? "npc_frozen" : "npc_idle";
                case TIEL, ORDAN -> "npc_spirit";
                default -> "npc_idle";
            };
        }
        return switch (face) {
            case 103 -> "npc_read";
            default -> "npc_idle";
        };
    }

    @Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onReload(RegisterClientReloadListenersEvent event) {
            event.registerReloadListener(new AnimClips());
        }
    }

    // -- the slow loop: one decision per islander per client tick -----------------

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) return;
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (!(e instanceof IslanderEntity npc)) continue;
            if (Cinema.isActor(npc) || npc.m_20280_(mc.f_91074_) > RANGE * RANGE) continue;
            think(mc, npc);
        }
    }

    private static final double FACE_RANGE = 20;

    /** Yaw from npc to the player, degrees (MC yaw convention). */
    private static float yawTo(IslanderEntity npc, Player player) {
        double dx = player.m_20185_() - npc.m_20185_(), dz = player.m_20189_() - npc.m_20189_();
        // atan2 gives an angle from the +x axis; subtracting 90 turns it into Minecraft yaw, where
        // 0 faces +z.
        return (float) (Mth.m_14136_(dz, dx) * (180 / Math.PI)) - 90;
    }

    /**
     * Keep the NPC turned toward the speaker for a little longer. Called every tick
     * while its dialogue is open.
     */
    private static void face(IslanderEntity npc, Player player) {
        Puppet p = Puppet.of(npc);
        // Only extends the hold, never shortens it, so a longer greeting hold set in think is
        // kept.
        p.faceUntil = Math.max(p.faceUntil, Puppet.now() + 0.6);
    }

    /**
     * Eases the body (and, while facing, the head) toward the player each frame, fast
     * while facing and slower when turning back; once the turn back is finished the
     * entity's own yaw takes over again.
     */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        long nowMs = Util.m_137550_();
        // The first frame assumes about 60 fps, and gaps are capped at 0.1 s so a stall cannot
        // snap the body round in one step.
        float dt = lastFrame == 0 ? 0.016f : Math.min(0.1f, (nowMs - lastFrame) / 1000f);
        lastFrame = nowMs;
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        double now = Puppet.now();
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (!(e instanceof IslanderEntity npc) || Cinema.isActor(npc)) continue;
            Puppet p = Puppet.peek(npc);
            if (p == null) continue;
            // A held face toward a near player wins; otherwise only an in-progress
            // turn still needs finishing.
            boolean facing = now < p.faceUntil && npc.m_20280_(mc.f_91074_) < FACE_RANGE * FACE_RANGE;
            // NaN in turnYaw means no turn is in progress and vanilla owns the yaw.
            if (!facing && Float.isNaN(p.turnYaw)) continue;
            float own = npc.f_20883_;
            if (Float.isNaN(p.turnYaw)) p.turnYaw = own;
            float target = facing ? yawTo(npc, mc.f_91074_) : own;
            // 300°/s toward the player, 160°/s back to the body's own yaw.
            p.turnYaw = Mth.m_14148_(p.turnYaw, target, (facing ? 300.0F : 160.0F) * dt);
            if (!facing && Math.abs(Mth.m_14177_(p.turnYaw - own)) < 2f) {
                p.turnYaw = Float.NaN; continue; // finished — vanilla owns the yaw again
            }
            // The previous-frame yaw is set too, so render interpolation does not blend back
            // toward the old angle.
            npc.f_20883_ = npc.f_20884_ = p.turnYaw;
            if (facing) {
                // The head covers up to 55° more than the body toward the player.
                float head = p.turnYaw + Mth.m_14036_(Mth.m_14177_(target - p.turnYaw), -55, 55);
                npc.f_20885_ = npc.f_20886_ = head;
            }
        }
    }

    /** True once the body has turned to within 22° of the player. */
    private static boolean turned(Puppet p, IslanderEntity npc, Player player) {
        return !Float.isNaN(p.turnYaw) && Math.abs(Mth.m_14177_(p.turnYaw - yawTo(npc, player))) < 22;
    }

    /** Resting base gestures that may be interrupted by one-shot gestures. */
    private static boolean calm(String base) {
        return base.equals("npc_idle") || base.equals("npc_arms_crossed")
                || base.equals("npc_hands_hips") || base.equals("npc_cold");
    }

    private static void think(Minecraft mc, IslanderEntity npc) {
        Puppet p = Puppet.of(npc);
        String base = base(npc);
        double now = Puppet.now();
        // Compared by entity id because the dialog screen holds the id, not the entity.
        boolean talking = mc.f_91080_ instanceof NpcDialogScreen d && d.entityId() == npc.m_19879_();

        // The head is free for everyone except a frozen NPC.
        p.headFree = !base.equals("npc_frozen");

        boolean still = base.equals("npc_frozen") || base.equals("npc_spirit");
        // Only the NPC whose dialogue is open talks; frozen and spirit NPCs never do.
        if (!still && talking) face(npc, mc.f_91074_);
        if (talking && !still) {
            p.greetPending = false; // spoken to — the greeting is moot
            p.play("npc_talk", true);
            return;
        }
        // A pending greeting waves once the body has turned, or after 1.1 s at most.
        if (p.greetPending) {
            if (turned(p, npc, mc.f_91074_) || now - p.greetAsked > 1.1) {
                p.greetPending = false;
                p.play("npc_wave", false);
            } else {
                p.play(base, true); // hold the base while the body turns
            }
            return;
        }
        if (p.oneShot && !p.done()) return; // a one-shot gesture plays out

        if (calm(base) || base.equals("npc_inspect") || base.equals("npc_read")) {
            double d2 = npc.m_20280_(mc.f_91074_);
            // Greet a close, visible player at most once every 45 s per NPC.
            if (d2 < 30 && now - p.greeted > 45
                    && npc.m_142582_(mc.f_91074_)) {
                p.greeted = now;
                p.faceUntil = now + 3.8; // hold the turn for the whole greeting
                p.greetPending = true;
                p.greetAsked = now;
                p.play(base, true); // hold the base while the body turns on the player
                return;
            }
            // Resting NPCs play a random one-shot gesture every 9-25 s; the first one
            // comes 3-15 s after the first check.
            if (calm(base)) {
                if (now >= p.nextGesture) {
                    // A nextGesture of 0 marks an NPC that has never been scheduled; the first
                    // pass only sets its delay and plays nothing.
                    if (p.nextGesture > 0) {
                        p.play(GESTURES[RANDOM.nextInt(GESTURES.length)], false);
                        p.nextGesture = now + 9 + RANDOM.nextDouble() * 16; // 9-25s between gestures
                        return;
                    }
                    p.nextGesture = now + 3 + RANDOM.nextDouble() * 12;
                }
            }
        }

        // Otherwise hold the base gesture.
        p.play(base, true);
    }
}
