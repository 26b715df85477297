package com.velvarix.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A plain item whose tooltip carries one hint line, given as a translation key: what it is for or
 * where it is spent.
 */
public class HintItem extends Item {

    private final String hintKey;

    public HintItem(Properties props, String hintKey) {
        super(props);
        this.hintKey = hintKey;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The hint is a translation key, so its text follows the client's language. It is added
        // whatever the tooltip flag, advanced tooltips or not.
        tooltip.add(Component.m_237115_(hintKey).m_130940_(ChatFormatting.GRAY));
    }
}
