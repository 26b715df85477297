package com.velvarix.corpse;

import com.velvarix.FCConfig;
import com.velvarix.VelvaRix;
import com.velvarix.Units;
import com.velvarix.feed.FeedKind;
import com.velvarix.server.SurvivalRules;

import net.minecraft.core.BlockPos;
import net.minecraftforge.fml.common.Mod;

/**
 * Leaves a player's items in a corpse instead of dropping them, on PvP levels
 * and on logging out during combat. The corpse lasts longer the more its
 * contents are worth.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Corpses
{
    /**
     * Value scale of the exponential curve between the configured minimum and
     * maximum lifetime.
     */
    private static final double VALUE_SCALE = 150.0;

    private Corpses()
    {
    }

    /** Leaves a corpse for a player's death; the damage source is not used. */
    public static CorpseEntity fromDeath(net.minecraft.server.level.ServerPlayer player, net.minecraft.world.damagesource.DamageSource source)
    {
        return leave(player);
    }

    /**
     * Strips the player (see {@link #strip}) and leaves a corpse with what was
     * taken.
     */
    public static CorpseEntity leave(net.minecraft.server.level.ServerPlayer player)
    {
        return leave(player, strip(player));
    }

    /**
     * Spawns a corpse holding the given stacks and registers its backup.
     *
     * @param loot the stacks already taken from the player
     * @return {@code null} if {@code loot} is empty
     */
    public static CorpseEntity leave(net.minecraft.server.level.ServerPlayer player, java.util.List<net.minecraft.world.item.ItemStack> loot)
    {
        // With nothing taken there is no corpse, so callers must handle a null return.
        if (loot.isEmpty())
        {
            return null;
        }

        net.minecraft.server.level.ServerLevel level = player.m_284548_();
        int lifetime = lifetimeTicks(loot);
        CorpseEntity corpse = CorpseEntity.create(level, player, loot, lifetime);

        // Near the bottom of the world or in lava the corpse goes to the last
        // safe ground instead.
        BlockPos at = player.m_20183_();
        // Within 4 blocks of the world's minimum height, or while in lava, the body would be lost,
        // so it is moved to lastGround when that position exists.
        if (player.m_20186_() < level.m_141937_() + 4 || player.m_20077_())
        {
            BlockPos safe = lastGround(player);
            if (safe != null)
            {
                at = safe;
                corpse.m_7678_(safe.m_123341_() + 0.5, safe.m_123342_(), safe.m_123343_() + 0.5, corpse.m_146908_(), 0.0F);
            }
        }
        // Load the target chunk before spawning.
        level.m_46865_(at);
        level.m_7967_(corpse);

        corpse.mark();

        // The backup is taken after spawning and marking, so the saved tag is the corpse as
        // spawned.
        com.velvarix.corpse.CorpseRegistry.snapshot(corpse);

        // 1200 ticks is one minute; a lifetime under a minute is still reported as 1.
        int minutes = Math.max(1, lifetime / 1200);
        player.m_213846_(net.minecraft.network.chat.Component.m_237110_(
                loot.isEmpty() ? "corpse.velvarix.left_empty" : "corpse.velvarix.left",
                new Object[]{Units.count(loot.size(), "item"), minutes, at.m_123341_(), at.m_123343_()})
                .m_130940_(net.minecraft.ChatFormatting.GRAY));

        VelvaRix.LOGGER.info("[VelvaRix] corpse of {} at {} with {} stacks for {} min",
                player.m_36316_().getName(), at, loot.size(), minutes);
        return corpse;
    }

    /**
     * The player's respawn point if it is in this dimension; otherwise the
     * world spawn on the surface.
     */
    private static BlockPos lastGround(net.minecraft.server.level.ServerPlayer player)
    {
        net.minecraft.server.level.ServerLevel level = player.m_284548_();
        BlockPos respawn = player.m_8961_();
        if (respawn != null && level.m_46472_().equals(player.m_8963_()))
        {
            // One block above the respawn point so the body sits on top of it, not inside.
            return respawn.m_7494_();
        }
        BlockPos spawn = level.m_220360_();
        // The world spawn is raised to the top motion-blocking, non-leaf block so the body lands
        // on the surface.
        return level.m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn);
    }

    /** Takes every non-essential stack and the worn backpack off the player. */
    public static java.util.List<net.minecraft.world.item.ItemStack> strip(net.minecraft.server.level.ServerPlayer player)
    {
        java.util.List<net.minecraft.world.item.ItemStack> loot = new java.util.ArrayList<>();
        net.minecraft.world.entity.player.Inventory inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++)
        {
            net.minecraft.world.item.ItemStack stack = inventory.m_8020_(i);
            // Essential stacks stay with the player and are neither copied nor cleared.
            if (stack.m_41619_() || com.velvarix.server.ItemGuard.essential(stack))
            {
                continue;
            }
            // The copy goes into the loot and the slot is then emptied, so every taken stack
            // exists only once.
            loot.add(stack.m_41777_());
            inventory.m_6836_(i, net.minecraft.world.item.ItemStack.f_41583_);
        }
        net.minecraft.world.item.ItemStack pack = com.velvarix.inventory.Backpacks.takeOff(player);
        if (!pack.m_41619_())
        {
            loot.add(pack);
        }
        if (!loot.isEmpty())
        {
            // Both menus are refreshed after slots change so the client sees the emptied
            // inventory.
            player.f_36096_.m_38946_();
            player.f_36095_.m_38946_();
        }
        return loot;
    }

    /**
     * How long the body will exist, in ticks.
     *
     * <p>Between the configured minimum (at least 15) and maximum minutes,
     * rising with the total value of the stacks.
     */
    public static int lifetimeTicks(java.util.List<net.minecraft.world.item.ItemStack> loot)
    {
        if (loot.isEmpty())
        {
            // Two minutes in ticks (20 ticks a second), used only for an empty list.
            return 20 * 60 * 2;
        }
        int value = 0;
        for (net.minecraft.world.item.ItemStack stack : loot)
        {
            value += value(stack);
        }
        // The minimum is held at 15 minutes even if configured lower, and the maximum is never
        // below the minimum.
        double min = Math.max(15, FCConfig.COMMON.corpseMinMinutes.get());
        double max = Math.max(min, FCConfig.COMMON.corpseMaxMinutes.get());
        // Lifetime rises quickly at first and flattens toward the maximum; with min 15, max 60 and
        // value 150 it is 15 + 45 * (1 - e^-1), about 43.4 minutes.
        double minutes = min + (max - min) * (1.0 - Math.exp(-value / VALUE_SCALE));
        return (int) Math.round(minutes * 60.0 * 20.0);
    }

    public static int value(net.minecraft.world.item.ItemStack stack)
    {
        if (stack.m_41619_())
        {
            return 0;
        }
        // Each rarity step adds 3 to a base of 1, counted by the rarity's enum order.
        int value = 1 + stack.m_41791_().ordinal() * 3;

        if (stack.m_41720_() instanceof net.minecraft.world.item.ArmorItem armor)
        {
            value += 4 * material(armor);
        }
        else if (stack.m_41720_() instanceof net.minecraft.world.item.TieredItem tiered)
        {
            value += 4 * tier(tiered);
        }
        else if (stack.m_41720_() instanceof net.minecraft.world.item.BowItem
                || stack.m_41720_() instanceof net.minecraft.world.item.CrossbowItem
                || stack.m_41720_() instanceof net.minecraft.world.item.ShieldItem)
        {
            value += 8;
        }
        else if (stack.m_41720_() instanceof net.minecraft.world.item.TridentItem)
        {
            value += 30;
        }

        // Extra value for a few specific items.
        if (stack.m_150930_(net.minecraft.world.item.Items.f_42436_))
        {
            value += 10;
        }
        if (stack.m_150930_(net.minecraft.world.item.Items.f_42437_))
        {
            value += 40;
        }
        if (stack.m_150930_(net.minecraft.world.item.Items.f_42747_))
        {
            value += 40;
        }

        if (stack.m_41720_() instanceof net.minecraft.world.item.EnchantedBookItem)
        {
            // Stored enchantments of a book count more.
            for (int level : net.minecraft.world.item.enchantment.EnchantmentHelper
                    .m_44882_(net.minecraft.world.item.EnchantedBookItem.m_41163_(stack)).values())
            {
                value += 5 * level;
            }
        }
        else
        {
            for (int level : stack.getAllEnchantments().values())
            {
                value += 3 * level;
            }
        }

        // Larger stacks count by the square root of the extra items; a stack of 64 multiplies its
        // value by 1 + floor(sqrt(63)) = 8.
        return value * (1 + (int) Math.sqrt(Math.max(0, stack.m_41613_() - 1)));
    }

    private static int material(net.minecraft.world.item.ArmorItem armor)
    {
        if (armor.m_40401_() == net.minecraft.world.item.ArmorMaterials.LEATHER)
        {
            return 1;
        }
        if (armor.m_40401_() == net.minecraft.world.item.ArmorMaterials.CHAIN)
        {
            return 2;
        }
        if (armor.m_40401_() == net.minecraft.world.item.ArmorMaterials.GOLD)
        {
            return 2;
        }
        if (armor.m_40401_() == net.minecraft.world.item.ArmorMaterials.IRON)
        {
            return 3;
        }
        if (armor.m_40401_() == net.minecraft.world.item.ArmorMaterials.TURTLE)
        {
            return 3;
        }
        if (armor.m_40401_() == net.minecraft.world.item.ArmorMaterials.DIAMOND)
        {
            return 6;
        }
        if (armor.m_40401_() == net.minecraft.world.item.ArmorMaterials.NETHERITE)
        {
            return 10;
        }
        // Any armor material not listed above counts as 2.
        return 2;
    }

    private static int tier(net.minecraft.world.item.TieredItem tiered)
    {
        if (tiered.m_43314_() == net.minecraft.world.item.Tiers.WOOD)
        {
            return 0;
        }
        if (tiered.m_43314_() == net.minecraft.world.item.Tiers.STONE
                || tiered.m_43314_() == net.minecraft.world.item.Tiers.GOLD)
        {
            return 1;
        }
        if (tiered.m_43314_() == net.minecraft.world.item.Tiers.IRON)
        {
            return 3;
        }
        if (tiered.m_43314_() == net.minecraft.world.item.Tiers.DIAMOND)
        {
            return 6;
        }
        if (tiered.m_43314_() == net.minecraft.world.item.Tiers.NETHERITE)
        {
            return 10;
        }
        // Any tier not listed above counts as 2.
        return 2;
    }

    /**
     * On a PvP level, puts a dead player's drops and backpack into a corpse
     * instead of onto the ground.
     */
    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOW)
    public static void onDrops(net.minecraftforge.event.entity.living.LivingDropsEvent event)
    {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player))
        {
            return;
        }
        if (!FCConfig.COMMON.corpses.get())
        {
            return;
        }
        // Only on PvP levels.
        if (!com.velvarix.sea.PvpRules.pvpLevel(player.m_9236_()))
        {
            return;
        }
        // Nothing dropped and no backpack worn means there is nothing to put in a corpse.
        if (event.getDrops().isEmpty() && com.velvarix.inventory.Backpacks.worn(player).m_41619_())
        {
            return;
        }

        java.util.List<net.minecraft.world.item.ItemStack> loot = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.item.ItemEntity drop : event.getDrops())
        {
            if (!drop.m_32055_().m_41619_())
            {
                // The drops are copied because the event is cancelled below and the original item
                // entities are never spawned.
                loot.add(drop.m_32055_().m_41777_());
            }
        }
        net.minecraft.world.item.ItemStack pack = com.velvarix.inventory.Backpacks.takeOff(player);
        if (!pack.m_41619_())
        {
            loot.add(pack);
        }

        // The drops go into the corpse instead of the world.
        event.setCanceled(true);
        leave(player, loot);
    }

    /**
     * Leaves a corpse when a player logs out during combat on a PvP level, and
     * tells the other players in that level.
     */
    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGH)
    public static void onLogout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event)
    {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player))
        {
            return;
        }
        if (!FCConfig.COMMON.corpses.get() || !FCConfig.COMMON.combatLogCorpse.get())
        {
            return;
        }

        // Creative and spectator players are exempt.
        if (player.m_7500_() || player.m_5833_())
        {
            return;
        }

        // Only while in combat, on a PvP level.
        if (!SurvivalRules.inPvp(player))
        {
            return;
        }
        if (!com.velvarix.sea.PvpRules.pvpLevel(player.m_9236_()))
        {
            return;
        }

        // Strips the inventory before the player leaves; leave returns null and nothing spawns
        // when there was nothing to take.
        leave(player);
        // The player's combat state is cleared once the corpse has been left.
        SurvivalRules.forget(player);

        // Announce it to everyone else in the level.
        net.minecraft.network.chat.Component who = player.m_5446_().m_6881_()
                .m_130940_(net.minecraft.ChatFormatting.WHITE);
        for (net.minecraft.server.level.ServerPlayer witness : player.m_284548_().m_6907_())
        {
            // The player who logged out gets no alert.
            if (witness == player)
            {
                continue;
            }
            FeedKind.ALERT.send(witness, net.minecraft.network.chat.Component.m_237110_(
                    "corpse.velvarix.combat_log", new Object[]{who}));
        }
    }
}
