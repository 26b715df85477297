// Stand-in for the host: a server player's game mode (current and previous), its right-clicks with items and on blocks, and its breaking of blocks.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;

/**
 * Changing modes here only swaps the two fields, whereas Minecraft also updates the player's
 * abilities to the new mode.
 */
public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;
    private BlockPos destroyPos = BlockPos.f_121853_;
    private boolean isDestroyingBlock;

    public ServerPlayerGameMode(ServerPlayer player) { this.f_9245_ = player; }

    public boolean m_143473_(GameType type) {
        if (type == gameModeForPlayer) return false;
        this.previousGameModeForPlayer = gameModeForPlayer;
        this.gameModeForPlayer = type;
        return true;
    }

    public GameType m_9290_() { return gameModeForPlayer; }

    public void m_7712_() {}

    public InteractionResult m_6261_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        if (player.m_36335_().m_41519_(stack.m_41720_())) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        // After an item is used in creative mode, Minecraft restores the stack's count and damage;
        // nothing here does.
        InteractionResultHolder<ItemStack> r = stack.m_41682_(level, player, hand);
        ItemStack result = r.m_19095_();
        if (result != stack) player.m_21008_(hand, result);
        if (result.m_41619_()) player.m_21008_(hand, ItemStack.f_41583_);
        return r.m_19089_();
    }

    public InteractionResult m_7179_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.m_82425_();
        BlockState state = level.m_8055_(pos);
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        // A spectator always gets PASS here, whereas Minecraft opens the block's menu for a
        // spectator when the block has one.
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        boolean hasItems = !player.m_21205_().m_41619_() || !player.m_21206_().m_41619_();
        boolean bypass = player.m_36341_() && hasItems;
        if (event.getUseBlock() == Event.Result.ALLOW || event.getUseBlock() != Event.Result.DENY && !bypass) {
            InteractionResult r = state.m_60734_().m_6227_(state, level, pos, player, hand, hit);
            if (r.m_19077_()) return r;
        }
        if (event.getUseItem() == Event.Result.DENY) return InteractionResult.PASS;
        if (!stack.m_41619_() && !player.m_36335_().m_41519_(stack.m_41720_())) {
            return stack.m_41661_(new UseOnContext(player, hand, hit));
        }
        return InteractionResult.PASS;
    }

    /**
     * handleBlockBreakAction: starting on a block posts Forge's LeftClickBlock (a cancel stops it there);
     * in creative the block goes at once, else when the player stops on the block it started on, unless
     * the block can't be broken by hand (hardness below 0).
     */
    public void m_214168_(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction face, int maxBuildHeight, int sequence) {
        // maxBuildHeight and sequence are ignored, and there is no reach, build-height or
        // break-time check, unlike Minecraft.
        if (action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) {
            PlayerInteractEvent.LeftClickBlock event = new PlayerInteractEvent.LeftClickBlock(f_9245_, pos, face, PlayerInteractEvent.LeftClickBlock.Action.START);
            if (MinecraftForge.EVENT_BUS.post(event)) return;
            if (gameModeForPlayer == GameType.CREATIVE) {
                m_9280_(pos);
                return;
            }
            destroyPos = pos;
            isDestroyingBlock = true;
        } else if (action == ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK) {
            if (isDestroyingBlock && pos.equals(destroyPos)) {
                isDestroyingBlock = false;
                if (f_9245_.m_9236_().m_8055_(pos).m_60800_(f_9245_.m_9236_(), pos) >= 0) m_9280_(pos);
            }
        } else if (action == ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK) {
            isDestroyingBlock = false;
        }
    }

    /** destroyBlock: Forge's BreakEvent first (a cancel leaves the block), then the block goes with its block entity. */
    public boolean m_9280_(BlockPos pos) {
        Level level = f_9245_.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, f_9245_))) return false;
        return level.m_46953_(pos, gameModeForPlayer != GameType.CREATIVE, f_9245_);
    }
}
