package com.velvarix.fishing;

import com.velvarix.FCConfig;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Once the line runs past the slack distance your walking is braked, in proportion to how
 * far out it has tightened. Too far and it parts.
 *
 * The brake is a multiplicative movement speed attribute modifier.
 */
public final class LineTension {
    /**
     * A fixed id, so each update replaces this brake rather than stacking a second one, and purge
     * can find it after a restart.
     */
    private static final UUID MODIFIER_ID = UUID.fromString("6f0f6a5e-3b3e-4a1e-9c0c-1f2a3b4c5d6e");
    private static final String MODIFIER_NAME = "velvarix.line_tension";

    /** Braking goes in steps, so the modifier is only replaced when the step changes. */
    private static final int BANDS = 8;

    /** How slow a full brake leaves you, as a share of normal speed. Not a hard stop. */
    private static final float MIN_SPEED_FACTOR = 0.28F;

    /**
     * -1 matches no band, so the first tick always applies or removes the modifier.
     */
    private int band = -1;
    private float load;

    /** Where the bobber sat at the start of this cast. -1 until measured. */
    private double cast = -1.0D;

    /** 0 while the line is slack, up to 1 at the break distance. */
    public float load() {
        return load;
    }

    /**
     * Measured in free blocks beyond the initial cast distance, so the line paid out by the
     * cast itself doesn't tighten anything. Returns true when the line snaps.
     */
    public boolean tick(ServerPlayer player, Entity bobber) {
        double slack = FCConfig.COMMON.lineSlackBlocks.get();
        // The cast distance is measured once, on the first tick, and kept for the rest of the
        // cast.
        if (cast < 0.0D) cast = Math.sqrt(player.m_20280_(bobber));

        // The snap distance always stays at least one block beyond the slack, which keeps the
        // divisor below positive.
        double snap = Math.max(slack + 1.0D, FCConfig.COMMON.lineSnapBlocks.get());

        // Extends both limits by the cast distance plus 2, less the slack. With slack 4 and a
        // 10-block cast, paidOut is 8, so slack becomes 12.
        double paidOut = Math.max(0.0D, cast + 2.0D - slack);
        slack += paidOut;
        snap += paidOut;

        double distance = Math.sqrt(player.m_20280_(bobber));
        // Linear between the slack and snap distances. With slack 12 and snap 20, a distance of 16
        // gives a load of 0.5.
        load = distance <= slack ? 0.0F : Mth.m_14036_((float) ((distance - slack) / (snap - slack)), 0.0F, 1.0F);

        applyBraking(player);
        if (load >= 1.0F) {
            clear(player);
            return true;
        }
        return false;
    }

    private void applyBraking(ServerPlayer player) {
        // Any load above zero brakes at least one band; load 0.5 gives band 4.
        int wanted = load <= 0.0F ? 0 : Math.max(1, Math.round(load * BANDS));
        if (wanted == band) return;
        band = wanted;

        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed == null) return;
        speed.m_22120_(MODIFIER_ID);
        // Band 0 only removes the brake, so a slack line moves at full speed.
        if (wanted <= 0) return;

        // Band 8 gives 0.28 and band 4 gives 0.64. MULTIPLY_TOTAL needs factor - 1, so band 4 adds
        // -0.36.
        float factor = 1.0F - (1.0F - MIN_SPEED_FACTOR) * (wanted / (float) BANDS);
        speed.m_22118_(new AttributeModifier(MODIFIER_ID, MODIFIER_NAME, factor - 1.0D,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    public void clear(ServerPlayer player) {
        // Resetting to -1 makes the next tick reapply whatever brake the load calls for.
        band = -1;
        load = 0.0F;
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null) speed.m_22120_(MODIFIER_ID);
    }

    /** Removes the brake from a player without any tension state. */
    public static void purge(ServerPlayer player) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null) speed.m_22120_(MODIFIER_ID);
    }
}
