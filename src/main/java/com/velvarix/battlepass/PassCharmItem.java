/*
 * Defines one item whose behaviour is chosen at runtime by a charm kind id stored as a string in
 * the stack's tag. of writes the id, kind reads it back through Kind.byId, and the name, the use
 * handler and the tooltip all branch on the resolved Kind's fields. On use by a ServerPlayer, the
 * kind's timed boost goes to Boosts and any size or breath perk goes to Perks. One charm is then
 * consumed, a sound plays and a green action message follows. A stack with a missing or unknown id
 * behaves as a gold bite charm.
 */
package com.velvarix.battlepass;

import com.velvarix.economy.BoostType;
import com.velvarix.economy.Boosts;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The Pass's coloured charms: right-click for a timed boost and/or a timed size or breath perk.
 * One item class, the {@link Kind} travels in a string NBT.
 */
public class PassCharmItem extends Item {
    /**
     * Tag key shared by of, which writes it, and kind, which reads it.
     */
    private static final String KIND = "FcCharm";

    /**
     * Each constant fixes what a charm grants: an optional boost with its magnitude, one duration
     * in minutes for all its effects, an optional size scale, a breath flag and a name colour.
     * BITE_* kinds give both a bite-speed boost and a size perk. DEEP_CALL and VALUE_3H give only
     * a boost, and BREATH gives only the breath perk.
     */
    public enum Kind {
        BITE_GOLD    ("bite_gold",    BoostType.BITE_SPEED, 0.30f, 60,  0.15f, false, 0xf2c75c),
        BITE_EPIC    ("bite_epic",    BoostType.BITE_SPEED, 0.35f, 90,  0.20f, false, 0xb47cf0),
        BITE_LEGEND  ("bite_legend",  BoostType.BITE_SPEED, 0.40f, 120, 0.25f, false, 0xffb338),
        BITE_MYTH    ("bite_myth",    BoostType.BITE_SPEED, 0.50f, 180, 0.30f, false, 0xff4d6d),
        DEEP_CALL    ("deep_call",    BoostType.LUCK,       0.35f, 60,  0.00f, false, 0x4fc3f7),
        BREATH       ("breath",       null,                 0.00f, 60,  0.00f, true,  0x6fd0dd),
        VALUE_3H     ("value_3h",     BoostType.VALUE,      0.25f, 180, 0.00f, false, 0xf5c542);

        /**
         * Persisted in the stack tag and used as the suffix of the lang key, so renaming an id
         * strands existing items.
         */
        final String id;
        /** Timed boost granted (null for the breath charm). */
        final BoostType boost;
        /**
         * Boost strength as a fraction; the tooltip shows it as a rounded percentage, so 0.35
         * reads as 35%.
         */
        final float magnitude;
        /**
         * Boosts receives this as milliseconds, while Perks receives the minutes unchanged.
         */
        final int minutes;
        /** Size-charm scale (0 = not a size charm). */
        final float size;
        final boolean breath;
        final int colour;

        Kind(String id, BoostType boost, float magnitude, int minutes, float size, boolean breath, int colour) {
            this.id = id;
            this.boost = boost;
            this.magnitude = magnitude;
            this.minutes = minutes;
            this.size = size;
            this.breath = breath;
            this.colour = colour;
        }

        /**
         * An unknown, empty or null id falls back to BITE_GOLD instead of failing, so a bad tag
         * still yields a working charm.
         */
        static Kind byId(String id) {
            for (Kind k : values()) if (k.id.equals(id)) return k;
            return BITE_GOLD;
        }
    }

    public PassCharmItem(Properties properties) { super(properties); }

    /**
     * The id is resolved through byId before it is stored, so an unknown id is saved as bite_gold.
     * PASS_CHARM must already be set by PassItems.init.
     */
    public static ItemStack of(String id) {
        ItemStack stack = new ItemStack(PassItems.PASS_CHARM.get());
        stack.m_41784_().m_128359_(KIND, Kind.byId(id).id);
        return stack;
    }

    private static Kind kind(ItemStack stack) {
        // A stack with no tag is read as the empty id, which byId maps to BITE_GOLD.
        return Kind.byId(stack.m_41782_() ? stack.m_41783_().m_128461_(KIND) : "");
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        Kind k = kind(stack);
        // The lang key is item.velvarix.pass_charm.<id>; for example, deep_call is tinted
        // 0x4fc3f7.
        return Component.m_237115_("item.velvarix.pass_charm." + k.id).m_130938_(s -> s.m_178520_(k.colour));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Effects are granted only for a ServerPlayer that is past the level check; otherwise the
        // stack comes back unchanged with a pass result.
        if (level.m_5776_() || !(player instanceof ServerPlayer sp)) return InteractionResultHolder.m_19090_(stack);
        Kind k = kind(stack);
        // A null boost marks the breath charm, which has no Boosts entry.
        if (k.boost != null) {
            // Minutes become milliseconds in long arithmetic: VALUE_3H gives 180 * 60_000 =
            // 10,800,000 ms.
            Boosts.grant(sp.m_20148_(), k.boost, k.magnitude, k.minutes * 60_000L, "battlepass");
        }
        // A size of 0 marks a non-size charm; BITE_MYTH passes 0.30 here for 180 minutes.
        if (k.size > 0) Perks.grantSize(sp, k.size, k.minutes);
        if (k.breath) Perks.grantBreath(sp, k.minutes);
        // One charm is consumed unless the player's ability flag is set.
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_,
                SoundSource.PLAYERS, 0.5f, 1.4f);
        // If the last charm was just consumed, a fresh stack of the same kind supplies the name,
        // so the message never depends on the emptied stack.
        player.m_5661_(Component.m_237110_(
                "pass.velvarix.charm_on", m_7626_(stack.m_41619_() ? of(k.id) : stack), k.minutes)
                .m_130940_(ChatFormatting.GREEN), true);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip lines mirror the use handler. A boost adds a percentage line and its
        // description, size adds a whole percent (0.25 gives 25), breath adds its minutes, and the
        // source line always closes the list.
        Kind k = kind(stack);
        if (k.boost != null) {
            tooltip.add(Component.m_237110_("tooltip.velvarix.boost_effect",
                    Math.round(k.magnitude * 100) + "%", k.minutes).m_130940_(k.boost.color()));
            tooltip.add(Component.m_237115_(k.boost.descriptionKey()).m_130940_(ChatFormatting.GRAY));
        }
        if (k.size > 0) {
            tooltip.add(Component.m_237110_("pass.velvarix.charm.size", Math.round(k.size * 100))
                    .m_130940_(ChatFormatting.GOLD));
        }
        if (k.breath) {
            tooltip.add(Component.m_237110_("pass.velvarix.charm.breath", k.minutes)
                    .m_130940_(ChatFormatting.AQUA));
        }
        tooltip.add(Component.m_237115_("pass.velvarix.from_pass").m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean m_5812_(ItemStack stack) { return true; } // always glints
}
