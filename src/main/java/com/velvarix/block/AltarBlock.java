/*
 * Turns a right-click on this station block into opening AltarMenu for one fishing location id.
 * The id is resolved on the server, handed to the server menu and written into the opening packet,
 * so the menu built by CLIENT_FACTORY on the other side gets the same id. resolveLocation tries
 * the location containing the block first, then the player's tracked location if the data still
 * defines it, then the starter location. If none applies, the player gets a dormant message and no
 * menu opens. Ambient particles rise above the block on roughly a third of animation calls.
 */
package com.velvarix.block;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.data.VelvaRixData;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.menu.AltarMenu;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.IContainerFactory;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Right-clicking the altar opens the altar menu for a fishing location: the one the altar
 * sits in, otherwise the player's tracked location, otherwise the starter location.
 * If none of those resolve, the altar stays dormant.
 */
public class AltarBlock extends StationBlock {

    private static final VoxelShape SHAPE = Block.m_49796_(1, 0, 1, 15, 12, 15);

    public AltarBlock(BlockBehaviour.Properties props) { super(props, SHAPE); }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // The client side answers SUCCESS and does nothing else; the lookup and the menu opening
        // happen only for a ServerPlayer.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.CONSUME;

        var locationId = resolveLocation(level, pos, player);
        if (locationId == null) {
            sp.m_5661_(Component.m_237115_("message.velvarix.altar_dormant")
                    .m_130940_(ChatFormatting.DARK_RED), true);
            return InteractionResult.CONSUME;
        }

        // The same locationId is captured by the MenuProvider for the server menu and written by
        // the buffer writer for the client, so both sides build AltarMenu for one id.
        NetworkHooks.openScreen(sp, new MenuProvider() {
            @Override public Component m_5446_() { return Component.m_237115_("container.velvarix.altar"); }
            @Override public @Nullable AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
                return new AltarMenu(id, inv, locationId);
            }
        }, buf -> buf.m_130085_(locationId));
        return InteractionResult.CONSUME;
    }

    /** The location the altar stands in, or a fallback for the player. */
    @Nullable
    private static ResourceLocation resolveLocation(Level level, BlockPos pos, Player player) {
        FishingLocation loc = LocationManager.locationAt(level, pos);
        // A location containing the block wins even over the player's tracked location.
        if (loc != null) return loc.id();

        // Fall back to tracked progress, then the beginner default.
        PlayerProgress cap = FCCapabilities.of(player).orElse(null);
        // Without the capability there is no fallback, not even the starter location, so the
        // result is null and the altar reports itself dormant.
        if (cap != null) {
            ResourceLocation tracked = cap.currentLocation();
            // A tracked id that the data no longer defines is ignored, and the lookup falls
            // through to the starter location.
            if (tracked != null && VelvaRixData.location(tracked).isPresent()) return tracked;
            return VelvaRixData.starterLocation().map(FishingLocation::id).orElse(null);
        }
        return null;
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Emits only when the draw with bound 3 comes out 0, which thins the particles to about
        // one call in three.
        if (random.m_188503_(3) != 0) return;
        // The particle starts at the block centre, shifted by up to 0.3 either way on x and z
        // because (r - 0.5) * 0.6 spans -0.3 to 0.3, and 0.9 to 1.3 above the base on y. It then
        // moves straight up with speed 0.012.
        double x = pos.m_123341_() + 0.5 + (random.m_188500_() - 0.5) * 0.6;
        double y = pos.m_123342_() + 0.9 + random.m_188500_() * 0.4;
        double z = pos.m_123343_() + 0.5 + (random.m_188500_() - 0.5) * 0.6;
        level.m_7106_(ParticleTypes.f_123745_, x, y, z, 0, 0.012, 0);
    }

    /**
     * Builds the client-side AltarMenu from the id the server wrote into the open packet.
     */
    public static final IContainerFactory<AltarMenu> CLIENT_FACTORY = (id, inv, buf) ->
            new AltarMenu(id, inv, readLocation(buf));

    /**
     * With no buffer, the id falls back to the starter location, and if that is missing too, to
     * velvarix:unknown, so the client menu always gets a non-null id.
     */
    private static ResourceLocation readLocation(@Nullable FriendlyByteBuf buf) {
        if (buf != null) return buf.m_130281_();
        return VelvaRixData.starterLocation().map(FishingLocation::id)
                .orElse(new ResourceLocation("velvarix", "unknown"));
    }
}
