package com.velvarix.location;

import com.velvarix.VelvaRix;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2COpenSheep;
import com.velvarix.server.Explain;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A kind sheep standing near the arrival point. She cannot be hurt, and
 * right-clicking her plays a sound, shows particles and opens her screen on
 * the client.
 *
 * <p>Her presence is checked at most once a second: if there is more than one
 * of her about, the spares are discarded and only one is kept.
 *
 * <p>Unless a spot has been stored, she is placed at the offset
 * {@link #DX}/{@link #DZ} from the arrival centre.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class KindSheep {

    public static final String TAG = "velvarix_kind_sheep";

    /** Offset from the arrival centre to her default spot. */
    private static final int DX = -5, DZ = -6;

    /** Rate limit for the spawn pass. */
    private static long lastPass;

    private KindSheep() {}

    // ------------------------------------------------------------------------
    // spawning
    // ------------------------------------------------------------------------

    /** Make sure exactly one sheep exists; runs at most once per second. */
    public static void ensure(ServerLevel level) {
        long now = System.currentTimeMillis();
        // lastPass is one static shared by every level, so a pass in one level also holds back the
        // others for the rest of that second.
        if (now - lastPass < 1000) return;
        lastPass = now;

        BlockPos centre = SpawnZone.arrival(level);
        // Nothing is counted, removed or spawned until the arrival area is ready, so an early call
        // does nothing at all and is simply retried later.
        if (!SpawnFurnish.entitiesReady(level, centre)) return;

        // Leave no more than one of her about — duplicates are removed, quietly.
        Sheep keep = null;
        // Only the tag marks her here; the first tagged sheep found is kept and every later one is
        // discarded, so which one survives depends on lookup order.
        for (Sheep sheep : level.m_143280_(EntityType.f_20520_,
                s -> s.m_19880_().contains(TAG))) {
            if (keep == null) {
                keep = sheep;
            } else {
                sheep.m_146870_();
            }
        }
        if (keep != null) {
            // Re-dressing on every pass restores her name and display flags if anything changed
            // them since the last pass.
            dress(keep);
            sign(level, keep);
            // A one-in-six roll per pass gives, at most, about one puff every six seconds, since
            // passes come at most once a second.
            if (level.f_46441_.m_188503_(6) == 0) {
                level.m_8767_(ParticleTypes.f_123750_, keep.m_20185_(), keep.m_20186_() + 2.1, keep.m_20189_(),
                        1, 0.2, 0.1, 0.2, 0.0);
            }
            return;
        }

        // Where should she stand? HarbourState may have a spot stored.
        BlockPos custom = HarbourState.get(level).sheepSpot();
        // A stored spot replaces the default offset; either way standable may shift it vertically
        // or reject it, and when no spot fits nothing is spawned this pass.
        BlockPos at = standable(level, custom != null ? custom : centre.m_7918_(DX, 0, DZ));
        if (at == null) return;

        Sheep sheep = EntityType.f_20520_.m_20615_(level);
        if (sheep == null) return;
        // Adding 0.5 centres her on the block rather than on its corner.
        sheep.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
        sheep.m_29855_(DyeColor.PINK);
        dress(sheep);
        sheep.m_21557_(true);
        sheep.m_20331_(true);
        sheep.m_21530_();
        // The tag is what ensure, relocate and the event handlers look for, so a sheep spawned
        // without it is never treated as her.
        sheep.m_20049_(TAG);
        sheep.m_5616_(0.0F);
        sheep.m_5618_(0.0F);
        level.m_7967_(sheep);
        sign(level, sheep);
        VelvaRix.LOGGER.info("[VelvaRix] kind sheep put at {}", at);
    }

    /**
     * Move her to a new spot: the old sheep and her label stands are removed,
     * the spot is stored, and ensure() runs right away to put her there.
     */
    public static void relocate(ServerLevel level, BlockPos at) {
        // All tagged sheep are removed, not just one, so no duplicate survives the move.
        for (Sheep sheep : level.m_143280_(EntityType.f_20520_, s -> s.m_19880_().contains(TAG))) {
            sheep.m_146870_();
        }
        for (ArmorStand s : level.m_143280_(EntityType.f_20529_,
                e -> e.m_19880_().contains(SIGN_TAG) || e.m_19880_().contains(NAME_TAG))) {
            s.m_146870_();
        }
        HarbourState.get(level).setSheepSpot(at);
        // Zeroing lastPass lets the ensure call below run at once instead of returning early under
        // the one-second limit.
        lastPass = 0;                  // don't wait out the rate limit
        ensure(level);
    }

    /** Her name and the display flags she should always have. */
    private static void dress(Sheep sheep) {
        sheep.m_6593_(name());
        sheep.m_20340_(false);
        sheep.m_146915_(false);
        sheep.m_6842_(true);
        sheep.m_20225_(true);
    }

    /** Is this one of her? Safe to call on anything. */
    public static boolean isKind(Entity entity) {
        // Unlike ours, this matches on the translatable name key rather than the tag, so any sheep
        // carrying that name counts.
        if (!(entity instanceof Sheep)) return false;
        Component name = entity.m_7770_();
        return name != null && name.m_214077_() instanceof TranslatableContents t
                && "kindsheep.velvarix.name".equals(t.m_237508_());
    }

    private static Component name() {
        return Component.m_237115_("kindsheep.velvarix.name").m_130940_(ChatFormatting.YELLOW);
    }

    // ------------------------------------------------------------------------
    // floating labels above her: a sign blinking between white and aqua, and
    // her name, each carried by an invisible marker armor stand
    // ------------------------------------------------------------------------

    public static final String SIGN_TAG = "velvarix_sheep_sign";

    public static final String NAME_TAG = "velvarix_sheep_name";

    private static void sign(ServerLevel level, Sheep sheep) {
        ArmorStand stand = null;
        // As with the sheep, only the first sign stand is kept and any extras are discarded,
        // leaving at most one.
        for (ArmorStand s : level.m_143280_(EntityType.f_20529_,
                e -> e.m_19880_().contains(SIGN_TAG))) {
            if (stand == null) stand = s;
            else s.m_146870_();
        }
        if (stand == null) {
            stand = EntityType.f_20529_.m_20615_(level);
            if (stand == null) return;
            CompoundTag tag = new CompoundTag();
            // The stand's current state is saved, the marker flags are added, and it is loaded
            // back, so these three flags are set while everything else stays as it was.
            stand.m_7380_(tag);
            tag.m_128379_("Marker", true);
            tag.m_128379_("Invisible", true);
            tag.m_128379_("NoGravity", true);
            stand.m_7378_(tag);
            stand.m_20049_(SIGN_TAG);
            stand.m_20340_(true);
            stand.m_20331_(true);
            level.m_7967_(stand);
        }
        // Game time moves 20 ticks per second, so the colour changes each second: ticks 0 to 19
        // white, 20 to 39 aqua. It only changes when sign runs.
        boolean blink = (level.m_46467_() / 20) % 2 == 0;
        stand.m_6593_(Component.m_237115_("kindsheep.velvarix.sign")
                .m_130940_(blink ? ChatFormatting.WHITE : ChatFormatting.AQUA));
        // Heights stack from the ground up: the particles at +2.1, the sign at +2.3 and the name
        // at +2.6.
        stand.m_7678_(sheep.m_20185_(), sheep.m_20186_() + 2.3, sheep.m_20189_(), 0.0F, 0.0F);
        nameStand(level, sheep);
    }

    /** A plain label above the sign showing her name. */
    private static void nameStand(ServerLevel level, Sheep sheep) {
        ArmorStand stand = null;
        for (ArmorStand s : level.m_143280_(EntityType.f_20529_,
                e -> e.m_19880_().contains(NAME_TAG))) {
            if (stand == null) stand = s;
            else s.m_146870_();
        }
        if (stand == null) {
            stand = EntityType.f_20529_.m_20615_(level);
            if (stand == null) return;
            CompoundTag tag = new CompoundTag();
            stand.m_7380_(tag);
            tag.m_128379_("Marker", true);
            tag.m_128379_("Invisible", true);
            tag.m_128379_("NoGravity", true);
            stand.m_7378_(tag);
            stand.m_20049_(NAME_TAG);
            stand.m_20340_(true);
            stand.m_20331_(true);
            level.m_7967_(stand);
        }
        // A copy is taken so this stand does not share its name component with the sheep.
        stand.m_6593_(name().m_6881_());
        stand.m_7678_(sheep.m_20185_(), sheep.m_20186_() + 2.6, sheep.m_20189_(), 0.0F, 0.0F);
    }

    /**
     * A spot with two air blocks over a solid, dry floor, searched from 4 above
     * to 6 below the given position; or null.
     */
    private static BlockPos standable(ServerLevel level, BlockPos near) {
        // Asking for the chunk first makes sure it is loaded before the block states below are
        // read.
        level.m_46865_(near);
        // Top-down search: for a start y of 64 it tries 68 first and 58 last, and the first fit
        // wins.
        for (int dy = 4; dy >= -6; dy--) {
            BlockPos spot = near.m_6630_(dy);
            if (level.m_8055_(spot).m_60795_() && level.m_8055_(spot.m_7494_()).m_60795_()) {
                BlockState floor = level.m_8055_(spot.m_7495_());
                // The floor must not be air, must hold no fluid, and must have a non-empty
                // collision shape, so she stands on something solid.
                if (!floor.m_60795_() && floor.m_60819_().m_76178_()
                        && !floor.m_60812_(level, spot.m_7495_()).m_83281_()) {
                    return spot;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------
    // the rules of being kind
    // ------------------------------------------------------------------------

    private static boolean ours(Entity entity) {
        return entity instanceof Sheep && entity.m_19880_().contains(TAG);
    }

    /** You may admire. You may not use. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Only her interactions are cancelled; any other entity passes straight through.
        if (!ours(event.getTarget())) return;
        event.setCanceled(true);
        // Reporting success lets nothing else handle the click, not even the off-hand.
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The event fires once per hand, so the sound and screen are limited to the main-hand call
        // to avoid doubling them.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        if (event.getEntity() instanceof ServerPlayer player) {
            ServerLevel level = player.m_284548_();
            Entity sheep = event.getTarget();
            level.m_5594_(null, sheep.m_20183_(), SoundEvents.f_144163_,
                    SoundSource.NEUTRAL, 0.9F, 0.75F);
            level.m_8767_(ParticleTypes.f_123750_, sheep.m_20185_(), sheep.m_20186_() + 2.0, sheep.m_20189_(),
                    3, 0.3, 0.2, 0.3, 0.0);
            // open her screen on the client
            FCNetwork.toPlayer(player, new S2COpenSheep());
        }
    }

    /** Not even the players may hurt her. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        // Cancelling stops every kind of damage; only a player source gets the explanation.
        if (ours(event.getEntity())) {
            event.setCanceled(true);
            if (event.getSource().m_7639_() instanceof Player p) {
                Explain.tell(p, "kind_sheep");
            }
        }
    }
}
