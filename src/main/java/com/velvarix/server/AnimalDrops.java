package com.velvarix.server;

import java.util.Set;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A dead animal yields meat and nothing else.
 *
 * <p>Drops are filtered against an allowlist of raw and cooked meat and fish. Anything else an
 * animal would drop is removed, including items added by other mods.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class AnimalDrops {

    private static final Set<Item> MEAT = Set.of(
            Items.f_42579_, Items.f_42485_, Items.f_42581_,
            Items.f_42658_, Items.f_42697_, Items.f_42526_, Items.f_42527_,
            Items.f_42580_, Items.f_42486_, Items.f_42582_,
            Items.f_42659_, Items.f_42698_, Items.f_42530_, Items.f_42531_);

    private AnimalDrops() {}

    /**
     * Low priority, so drops added by most other listeners are already present and get filtered
     * too.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDrops(LivingDropsEvent event) {
        // Only animals; players and other mobs drop as usual.
        if (!(event.getEntity() instanceof Animal)) return;

        // The filter compares items only, so stack size and any data on an allowed meat stack are
        // kept.
        event.getDrops().removeIf(drop -> !MEAT.contains(drop.m_32055_().m_41720_()));
    }
}
