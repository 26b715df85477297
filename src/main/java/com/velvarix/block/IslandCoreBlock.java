/*
 * A station block that opens the Island menu for the clicking player. On the server it builds a
 * View of whose island this is: on a position in the islands dimension owned by another player it
 * gathers that owner's name, upgrade levels and species count, otherwise it marks the view as the
 * opener's own. The same View feeds the server-side menu and is written to the opening message for
 * the client. The block also emits an occasional particle above itself on the client.
 */
package com.velvarix.block;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.island.IslandManager;
import com.velvarix.island.IslandUpgrade;
import com.velvarix.location.LocationManager;
import com.velvarix.menu.IslandMenu;
import com.velvarix.server.db.PlayerStore;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

/** The home island's station. Right-click it to open the Island menu. On a visited
 *  island the menu shows that owner's upgrade levels and species count instead of
 *  the opener's own. */
public class IslandCoreBlock extends StationBlock {
    /**
     * Pixel box 2 to 14 on x and z and 15 tall.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(2, 0, 2, 14, 15, 14);

    public IslandCoreBlock(BlockBehaviour.Properties p) { super(p, SHAPE); }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.CONSUME;
        // Only the server reaches this; the cast holds because the client returned above.
        var view = viewFor(sp, (ServerLevel) level, pos);
        // The title names the owner only when the island belongs to someone else.
        Component title = view.own()
                ? Component.m_237115_("container.velvarix.island")
                : Component.m_237110_("container.velvarix.island_of", view.owner());
        MenuProvider provider = new SimpleMenuProvider(
                (id, inv, pl) -> new IslandMenu(id, inv, view), title);
        // view::write puts the view into the opening message, so the client builds its menu from
        // the same data as the server.
        NetworkHooks.openScreen(sp, provider, view::write);
        return InteractionResult.CONSUME;
    }

    /** The opener's own view, or - standing on someone else's island - that owner's
     *  progress (a live player's capability first, else the stored record; zeros if
     *  neither is found). */
    private static IslandMenu.View viewFor(ServerPlayer sp, ServerLevel level, BlockPos pos) {
        // An owner is looked up only in the islands dimension; anywhere else the core counts as
        // the opener's own.
        UUID owner = level.m_46472_().equals(LocationManager.ISLANDS)
                ? IslandManager.get(level).ownerAt(pos) : null;
        if (owner == null || owner.equals(sp.m_20148_())) {
            // The own view carries an empty levels array and zero species, so nothing about the
            // opener is gathered here.
            return new IslandMenu.View(true, sp.m_36316_().getName(), new int[0], 0);
        }
        // An online owner is preferred, as their capability holds current progress; otherwise the
        // stored record is peeked.
        ServerPlayer online = sp.f_8924_.m_6846_().m_11259_(owner);
        PlayerProgress pp = online != null
                ? FCCapabilities.get(online)
                : PlayerStore.peek(owner);
        // The name comes from the live profile, else the server's profile cache, and is "?" when
        // neither knows the UUID.
        String name = online != null ? online.m_36316_().getName()
                : sp.f_8924_.m_129927_().m_11002_(owner)
                        .map(GameProfile::getName).orElse("?");
        // Indexed by upgrade ordinal.
        var ups = IslandUpgrade.values();
        // Levels are indexed by upgrade ordinal, so there is one slot per IslandUpgrade value.
        int[] levels = new int[ups.length];
        int species = 0;
        // With no progress found, every level and the species count stay 0.
        if (pp != null) {
            for (var up : ups) levels[up.ordinal()] = pp.islandLevel(up);
            species = pp.uniqueSpecies();
        }
        return new IslandMenu.View(false, name, levels, species);
    }

    /** Occasional particle above the core, on about one in six calls. */
    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource rng) {
        // nextInt(6) is 0 on about one call in six; the rest return without a particle.
        if (rng.m_188503_(6) != 0) return;
        // Each offset is (nextDouble minus 0.5) times 0.7, between minus 0.35 and 0.35, so the
        // particle appears within x and z of 0.15 to 0.85 across the block, just above its top,
        // drifting upward at 0.02.
        level.m_7106_(ParticleTypes.f_123748_,
                pos.m_123341_() + 0.5 + (rng.m_188500_() - 0.5) * 0.7,
                pos.m_123342_() + 1.0,
                pos.m_123343_() + 0.5 + (rng.m_188500_() - 0.5) * 0.7,
                0.0, 0.02, 0.0);
    }
}
