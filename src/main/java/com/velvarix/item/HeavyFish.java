package com.velvarix.item;

import com.velvarix.fish.FishStack;

import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A heavy fish in hand slows the player, and past {@link #SHOULDER_KG} it stops them sprinting.
 *
 * <p>The sprint cancel runs on both sides; the speed modifier is set only on the server.</p>
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class HeavyFish {

    /** From this weight a held fish stops the player sprinting. */
    public static final float SHOULDER_KG = 30f;

    /** Fish at or below this weight are no burden. */
    private static final float LIGHT_KG = 8f;
    /**
     * From this weight the burden is full.
     */
    private static final float FULL_KG = 90f;

    /**
     * The speed cut at {@link #FULL_KG} and above.
     */
    private static final float MAX_SLOW = 0.55f;

    private static final UUID MODIFIER = UUID.fromString("6f2c0a3e-9b7d-4c1e-8a5f-2d3e4f5a6b7c");

    private HeavyFish() {}

    /** 0 at or below {@link #LIGHT_KG}, rising to 1 at {@link #FULL_KG}. */
    public static float burden(ItemStack stack) {
        if (!FishStack.isFish(stack)) return 0f;
        float w = FishStack.weight(stack);
        if (w <= LIGHT_KG) return 0f;
        // Linear between the two bounds: a 49 kg fish gives (49 - 8) / 82 = 0.5.
        return Mth.m_14036_((w - LIGHT_KG) / (FULL_KG - LIGHT_KG), 0f, 1f);
    }

    /** Past the shoulder threshold the fish holds you to a walk. */
    public static boolean forbidsSprint(ItemStack stack) {
        return FishStack.isFish(stack) && FishStack.weight(stack) >= SHOULDER_KG;
    }

    /**
     * The fish in whichever hand holds one, or the heavier of the two if both do.
     */
    private static ItemStack heavier(ItemStack main, ItemStack off) {
        // When neither hand holds a fish, the main-hand stack comes back, and burden and
        // forbidsSprint both treat it as no fish.
        if (!FishStack.isFish(off)) return main;
        if (!FishStack.isFish(main)) return off;
        // On equal weight the main hand wins.
        return FishStack.weight(off) > FishStack.weight(main) ? off : main;
    }

    /** The fish the penalty is about. */
    public static ItemStack carried(Player player) {
        return heavier(player.m_21205_(), player.m_21206_());
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        ItemStack held = heavier(player.m_21205_(), player.m_21206_());

        // Run on both sides so the client does not predict a sprint the server cancels.
        if (forbidsSprint(held) && player.m_20142_()) player.m_6858_(false);

        // Attribute modifiers are set only on the server; the client stops here.
        if (player.m_9236_().f_46443_) return;

        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed == null) return;

        // MULTIPLY_TOTAL with a negative amount cuts speed: a burden of 0.5 gives -0.275, leaving
        // 72.5% of the speed.
        double want = -MAX_SLOW * burden(held);
        AttributeModifier current = speed.m_22111_(MODIFIER);
        double have = current == null ? 0 : current.m_22218_();
        // Skipping an unchanged value avoids removing and re-adding the modifier every tick.
        if (Math.abs(have - want) < 0.0001) return;     // no change is not a reason to rebuild

        // A modifier with this UUID must be removed before a new one is added; one fixed UUID also
        // means there is never more than one.
        if (current != null) speed.m_22120_(MODIFIER);
        // Nothing is added when the burden is zero, so a light fish leaves no modifier behind.
        if (want != 0) speed.m_22118_(new AttributeModifier(MODIFIER,
                "VelvaRix heavy fish", want, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }
}
