/*
 * Defines a block item for the chest block Blocks.f_50087_ that may only be placed where
 * SpawnZone.isSpawn holds for the level. Placement checks the zone first and then defers to the
 * inherited block placement. When that placement succeeds in a ServerLevel, the position is
 * recorded with CrateZone.addSpot. The map overrides leave the item out of the block-to-item
 * mapping, so the plain chest keeps its own item.
 */
package com.velvarix.item;

import com.velvarix.economy.CrateZone;
import com.velvarix.location.SpawnZone;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The crate chest item. It places a chest that is registered as a crate spot,
 * and it can only be placed in the spawn zone.
 */
public class CrateChestItem extends BlockItem {

    public CrateChestItem(Properties properties) {
        super(Blocks.f_50087_, properties);
    }

    // Left empty so this item never takes over the chest's block-to-item mapping.
    @Override
    public void m_6192_(Map<Block, Item> map, Item item) {
    }

    /**
     * Also left empty, so removing this item leaves the chest's mapping as it was, matching the
     * registering override above.
     */
    @Override
    public void removeFromBlockToItemMap(Map<Block, Item> map, Item item) {
    }

    @Override
    public String m_5524_() {
        return m_41467_();
    }

    @Override
    public InteractionResult m_40576_(BlockPlaceContext context) {
        Level level = context.m_43725_();
        // Outside the spawn zone, placement fails before any block is placed. The red message is
        // sent only when f_46443_ is false and a player is present; without a player the failure
        // is silent.
        if (!SpawnZone.isSpawn(level)) {
            if (!level.f_46443_ && context.m_43723_() != null) {
                context.m_43723_().m_5661_(Component.m_237115_("cratezone.velvarix.only_harbour")
                        .m_130940_(ChatFormatting.RED), true);
            }
            return InteractionResult.FAIL;
        }
        InteractionResult result = super.m_40576_(context);
        // The spot is recorded only when the inherited placement reports success through m_19077_
        // and the level is a ServerLevel. A failed placement or a non-server level records
        // nothing.
        if (result.m_19077_() && level instanceof ServerLevel serverLevel) {
            CrateZone.addSpot(serverLevel, context.m_8083_());
            if (context.m_43723_() != null) {
                context.m_43723_().m_5661_(Component.m_237115_("cratezone.velvarix.placed")
                        .m_130940_(ChatFormatting.GOLD), true);
            }
        }
        return result;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.velvarix.crate_chest")
                .m_130940_(ChatFormatting.GRAY));
    }
}
