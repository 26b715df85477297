package com.velvarix.combat;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.item.DivingGear;
import com.velvarix.ship.ShipUpgrade;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingUseTotemEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The gear gate: every weapon and armour piece has a grade, and using it takes a ship hull
 * tier high enough for that grade.
 *
 * <p>Armour above the player's grade is taken off and put into the inventory, or dropped at
 * their feet if it is full. Creative and spectator players pass.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class GearGate {
    private GearGate() {
    }

    /** The highest gate grade. */
    public static final int TIERS = 5;

    /** The hull tier that unlocks each gate grade. */
    private static final int[] HULL_FOR = {0, 0, 2, 4, 6, 8};

    /** Tag of the starter kit, which passes the gate. */
    public static final String STARTER = "FcSeaStarter";

    /**
     * Clamps the grade to 0..TIERS before indexing, so an out-of-range grade never throws; -3
     * reads HULL_FOR[0] = 0 and 9 reads HULL_FOR[5] = 8.
     */
    public static int hullFor(int grade) {
        return HULL_FOR[Math.max(0, Math.min(TIERS, grade))];
    }

    /** The gate grade this hull covers. */
    public static int allowed(PlayerProgress progress) {
        // No progress counts as hull tier 0, which still unlocks grade 1.
        int hull = progress == null ? 0 : progress.ship().tier(ShipUpgrade.HULL);
        int grade = 1;
        // HULL_FOR rises with g, so the last grade whose hull is met wins; hull 5 meets 0, 2 and 4
        // but not 6, giving grade 3.
        for (int g = 2; g <= TIERS; g++) {
            if (hull >= HULL_FOR[g]) grade = g;
        }
        return grade;
    }

    /** Tagged kit (wanderer, dirk, duel kit, starter) is never gated. */
    public static boolean free(ItemStack stack) {
        // An untagged stack is never free; FcWanderer passes just by being present, while the
        // other three keys pass only when set to true.
        CompoundTag tag = stack.m_41783_();
        return tag != null && (tag.m_128441_("FcWanderer") || tag.m_128471_("FcArthurDirk")
                || tag.m_128471_("VelvarixDuelKit") || tag.m_128471_(STARTER));
    }

    /** The grade a stack demands: its gate grade in hand or worn, or 0 if it isn't gated. */
    public static int grade(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return 0;
        Item item = stack.m_41720_();
        // These two items are gated at the top grade, so only a full hull unlocks them.
        if (item == Items.f_42747_ || item == Items.f_42437_) return TIERS;
        if (item instanceof com.velvarix.item.DivingGear) return 0; // the captain's own gear
        if (item instanceof ArmorItem armour) {
            ArmorMaterial material = armour.m_40401_();
            // Identity checks against the vanilla materials; a material from elsewhere falls
            // through to grade 1 and is never gated.
            if (material == ArmorMaterials.NETHERITE) return 5;
            if (material == ArmorMaterials.DIAMOND) return 4;
            if (material == ArmorMaterials.IRON || material == ArmorMaterials.TURTLE) return 3;
            if (material == ArmorMaterials.CHAIN || material == ArmorMaterials.GOLD) return 2;
            return 1; // leather and any other material
        }
        // Tridents are checked before TieredItem and crossbows before bows, each with its own
        // fixed grade.
        if (item instanceof TridentItem) return 4;
        if (item instanceof CrossbowItem) return 2;
        if (item instanceof BowItem) return 1;
        if (item instanceof TieredItem tiered) {
            Tier tier = tiered.m_43314_();
            if (tier == Tiers.NETHERITE) return 5;
            if (tier == Tiers.DIAMOND) return 4;
            if (tier == Tiers.IRON) return 3;
            if (tier == Tiers.GOLD) return 2;
            return 1; // wood, stone and any other tier
        }
        // Anything else, such as blocks, food or a shield, demands no grade and always passes.
        return 0;
    }

    /**
     * The same check used for worn armour, held weapons, totems and item use.
     */
    public static boolean allowed(PlayerProgress progress, ItemStack stack) {
        int grade = grade(stack);
        // Grade-1 kit is never gated; tagged kit passes too.
        return grade <= 1 || free(stack) || grade <= allowed(progress);
    }

    /** Creative and spectator players are not gated. */
    private static boolean exempt(Player player) {
        return player.m_7500_() || player.m_5833_();
    }

    /** The on-screen denial: the hull class this needs, and the one the player has. */
    public static Component refusal(ItemStack stack, PlayerProgress progress) {
        // The needed hull comes from the stack's grade, so a grade-4 item asks for hull 6.
        int hull = hullFor(grade(stack));
        int have = progress == null ? 0 : progress.ship().tier(ShipUpgrade.HULL);
        return Component.m_237110_("gear.velvarix.locked",
                stack.m_41786_(),
                Component.m_237115_(ShipUpgrade.hullClassKey(hull)),
                Component.m_237115_(ShipUpgrade.hullClassKey(have)));
    }

    private static void refuse(ServerPlayer player, ItemStack stack) {
        // Sent as an action-bar message (overlay true) in red, so a repeated refusal replaces
        // itself.
        player.m_5661_(refusal(stack, FCCapabilities.get(player))
                .m_6881_().m_130940_(ChatFormatting.RED), true);
    }

    /** Moves the item in a slot into the inventory, or drops it if the inventory is full. */
    private static void takeOff(ServerPlayer player, EquipmentSlot slot) {
        // Copies the stack before clearing the slot, so the item moved into the inventory is a
        // separate stack from the one just removed.
        ItemStack worn = player.m_6844_(slot);
        if (worn.m_41619_()) return;
        refuse(player, worn);
        ItemStack copy = worn.m_41777_();
        player.m_8061_(slot, ItemStack.f_41583_);
        // If the inventory cannot take the stack it is dropped at the player's feet, so the armour
        // is never lost.
        if (!player.m_150109_().m_36054_(copy)) player.m_36176_(copy, false);
        // Pushes the changed slots to the client straight away, so the removed armour does not
        // keep showing as worn.
        player.f_36095_.m_38946_();
    }

    /** Armour put on above the player's grade is taken off again. */
    @SubscribeEvent
    public static void onEquip(LivingEquipmentChangeEvent event) {
        // Only server-side players are gated; mobs and client copies are left alone.
        if (!(event.getEntity() instanceof ServerPlayer player) || exempt(player)) return;
        EquipmentSlot slot = event.getSlot();
        // Hands are skipped here; held items are checked when attacking or using them.
        if (slot.m_20743_() != EquipmentSlot.Type.ARMOR) return;
        ItemStack worn = event.getTo();
        // Putting on an allowed piece, or taking armour off (an empty stack), needs no action.
        if (worn.m_41619_() || allowed(FCCapabilities.get(player), worn)) return;
        takeOff(player, slot);
    }

    /**
     * A sweep of the armour slots every 40 ticks, for armour that reached a slot without
     * {@code onEquip} catching it.
     */
    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at the end phase, and only on the server.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Offset 7 in the 40-tick cycle, so a sweep happens every two seconds.
        if (player.f_19797_ % 40 != 7 || exempt(player)) return;
        PlayerProgress progress = FCCapabilities.get(player);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() != EquipmentSlot.Type.ARMOR) continue;
            ItemStack worn = player.m_6844_(slot);
            if (!worn.m_41619_() && !allowed(progress, worn)) takeOff(player, slot);
        }
    }

    /**
     * HIGH priority, so later listeners see the attack already cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || exempt(player)) return;
        // An empty main hand has grade 0, so bare-handed attacks always pass.
        ItemStack held = player.m_21205_();
        if (allowed(FCCapabilities.get(player), held)) return;
        refuse(player, held);
        event.setCanceled(true); // the swing is denied
    }

    /** A totem above the player's grade does not save them. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTotem(LivingUseTotemEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || exempt(player)) return;
        // Cancelling the event makes the totem fail to save the player, so they die as they would
        // without it.
        if (!allowed(FCCapabilities.get(player), event.getTotem())) event.setCanceled(true);
    }

    /**
     * Refuses starting to use a gated item, such as drawing a bow or eating the item gated at the
     * top grade.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUse(LivingEntityUseItemEvent.Start event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || exempt(player)) {
            return;
        }
        ItemStack used = event.getItem();
        if (allowed(FCCapabilities.get(player), used)) return;
        refuse(player, used);
        event.setCanceled(true); // the use is denied
    }
}
