/*
 * Every ten server ticks, casts a ray REACH blocks from the player's eye, keeps the nearest
 * non-player entity it meets before any block, or else the block it hits, and maps that to a hint
 * id. onTick takes the id from looked and checks it against the per-player compound from seen. An
 * id not yet stored is recorded and its gold '.first' message is sent once. Each passing check
 * sends the aqua hint through m_5661_ with true.
 */
package com.velvarix.server;

import com.velvarix.block.ForagePileBlock;
import com.velvarix.block.entity.TrapBlockEntity;
import com.velvarix.corpse.CorpseEntity;
import com.velvarix.entity.tide.IslanderEntity;

import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A quiet check every half second: which interesting thing is in front of the player.
 * The first time is a little chat lesson, after that the hint sits over the hotbar.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class LookHints {

    private static final String KEY = "velvarix_look_hints";
    /**
     * Ray length in blocks, and also how far the entity search box is stretched along the look.
     */
    private static final double REACH = 5.0;

    private LookHints() {
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Tick events fire at both START and END, so keeping END makes each tick count once.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        // Passes once per ten ticks, when the count leaves remainder 3: count 13 runs, 14 through
        // 22 do not, and 23 runs.
        if (player.f_19797_ % 10 != 3) return;
        if (player.m_5833_() || player.f_36096_ != player.f_36095_) return;

        String id = looked(player);
        if (id == null) return;

        CompoundTag seen = seen(player);
        // An unseen id is stored before its lesson is sent, so later checks go straight to the
        // short hint.
        if (!seen.m_128471_(id)) {
            seen.m_128379_(id, true);
            player.m_213846_(Component.m_237115_("look.velvarix." + id + ".first")
                    .m_130940_(ChatFormatting.GOLD));
        }
        player.m_5661_(Component.m_237115_("look.velvarix." + id)
                .m_130940_(ChatFormatting.AQUA), true);
    }

    /** The thing the eye is closest to, if one is within reach. */
    private static String looked(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20252_(1.0F);
        Vec3 end = eye.m_82549_(look.m_82490_(REACH));

        BlockHitResult block = player.m_9236_().m_45547_(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // Squared distances throughout.
        double blockDistance = block.m_6662_() == HitResult.Type.MISS
                ? REACH * 5 : eye.m_82557_(block.m_82450_());

        Entity nearest = null;
        // Starting at the block distance means an entity wins only if it is hit strictly closer
        // than the block. On a miss that start is REACH * 5 = 25, the square of 5, so any entity
        // hit short of the ray's far end can win.
        double nearestDistance = blockDistance;
        AABB near = player.m_20191_().m_82369_(look.m_82490_(REACH)).m_82400_(1.0);
        for (Entity entity : player.m_9236_().m_6249_(player, near,
                e -> !(e instanceof Player))) {
            Optional<Vec3> hit = entity.m_20191_().m_82400_(0.2).m_82371_(eye, end);
            if (hit.isEmpty()) continue;
            double d = eye.m_82557_(hit.get());
            if (d < nearestDistance) {
                nearestDistance = d;
                nearest = entity;
            }
        }

        // Once an entity is nearest, blocks are never checked, so an entity with no matching type
        // or tag yields null even if a trap lies behind it. Checks run in this order, so an
        // islander tagged velvarix_flotsam gives flotsam.
        if (nearest != null) {
            Set<String> tags = nearest.m_19880_();
            if (nearest instanceof CorpseEntity) return "corpse";
            if (tags.contains("velvarix_record_book")) return "record_book";
            if (tags.contains("velvarix_record_clue")) return "record_clue";
            if (tags.contains("velvarix_flotsam")) return "flotsam";
            if (tags.contains("velvarix_island_bell")) return "bell";
            if (nearest instanceof IslanderEntity) return "islander";
            return null;
        }

        if (block.m_6662_() == HitResult.Type.BLOCK) {
            BlockEntity be = player.m_9236_().m_7702_(block.m_82425_());
            if (be instanceof TrapBlockEntity) return "trap";
            BlockState state = player.m_9236_().m_8055_(block.m_82425_());
            if (state.m_60734_() instanceof ForagePileBlock)
                return "forage_" + state.m_61143_(ForagePileBlock.KIND).m_7912_();
        }
        return null;
    }

    private static CompoundTag seen(Player player) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        // A fresh compound is attached to its parent only when its key was absent, so writes to
        // the returned tag stay in the player's data. The same is done one level down for KEY.
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", persisted);
        CompoundTag hints = persisted.m_128469_(KEY);
        if (!persisted.m_128441_(KEY)) persisted.m_128365_(KEY, hints);
        return hints;
    }
}
