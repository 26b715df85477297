/*
 * Builds the eight reward items granted one per island, marks each with a string key so it can be
 * recognised later, and grants effects to players wearing the armour at sea. reward maps an island
 * index to a Piece, builds the stack with create and hands it to Backpacks.give. On the server,
 * onTick periodically counts marked items in the four armour slots with worn and is. When the
 * player's level is OpenSea.SEA, it reapplies two effects for two or more pieces and two more for
 * all four.
 */
package com.velvarix.combat;

import com.velvarix.inventory.Backpacks;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Снаряжение Странника — награда за острова, по одной вещи на остров. В открытом
 * море два надетых куска брони дают дыхание и скорость под водой, четыре — ещё и
 * сопротивление урону и силу прилива.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class WandererGear {

    /**
     * NBT key whose presence marks a stack as this gear; its value is the piece id, but is()
     * checks only that the key exists.
     */
    public static final String TAG = "FcWanderer";
    /**
     * RGB dye colour applied by armour() only when the base item is dyeable leather.
     */
    private static final int TINT = 0x1F6F64;

    /**
     * Declaration order is the reward order: forIsland indexes values(), and create treats
     * ordinals up to CHESTPLATE as armour. Reordering changes both which island gives what and
     * which items get the set-bonus lore.
     */
    public enum Piece {
        BOOTS("boots", "Сапоги Странника"),
        HELMET("helmet", "Шлем Странника"),
        LEGGINGS("leggings", "Поножи Странника"),
        CHESTPLATE("chestplate", "Нагрудник Странника"),
        HARPOON("harpoon", "Гарпун Наэри"),
        SHIELD("shield", "Щит гнилого рифа"),
        CROSSBOW("crossbow", "Арбалет Буревестника"),
        BLADE("blade", "Клинок Ордана");

        final String id;
        final String name;

        Piece(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private WandererGear() {
    }

    /**
     * Short-circuits in order, so the tag is read only on a non-empty stack that has one.
     */
    public static boolean is(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128441_(TAG);
    }

    /**
     * Island 0 gives BOOTS and island 7 gives BLADE; -1 or 8 and above return null, which reward
     * treats as no reward.
     */
    public static Piece forIsland(int island) {
        Piece[] pieces = Piece.values();
        return island >= 0 && island < pieces.length ? pieces[island] : null;
    }

    /**
     * The switch covers every Piece, so each case yields a stack that then gets the same marker,
     * Unbreakable flag, name and lore.
     */
    public static net.minecraft.world.item.ItemStack create(Piece piece) {
        net.minecraft.world.item.ItemStack stack = switch (piece) {
            case BOOTS -> armour(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42463_),
                    net.minecraft.world.entity.EquipmentSlot.FEET, 3, 1);
            case HELMET -> armour(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42407_),
                    net.minecraft.world.entity.EquipmentSlot.HEAD, 3, 1);
            case LEGGINGS -> armour(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42462_),
                    net.minecraft.world.entity.EquipmentSlot.LEGS, 6, 2);
            case CHESTPLATE -> armour(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42408_),
                    net.minecraft.world.entity.EquipmentSlot.CHEST, 8, 2);
            case HARPOON -> {
                net.minecraft.world.item.ItemStack weapon = new net.minecraft.world.item.ItemStack(
                        net.minecraft.world.item.Items.f_42713_);
                // Two enchantments at levels 3 and 2.
                weapon.m_41663_(Enchantments.f_44955_, 3);
                weapon.m_41663_(Enchantments.f_44956_, 2);
                yield weapon;
            }
            case SHIELD -> new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42740_);
            case CROSSBOW -> {
                net.minecraft.world.item.ItemStack bow = new net.minecraft.world.item.ItemStack(
                        net.minecraft.world.item.Items.f_42717_);
                // Two enchantments, both at level 2.
                bow.m_41663_(Enchantments.f_44960_, 2);
                bow.m_41663_(Enchantments.f_44961_, 2);
                yield bow;
            }
            case BLADE -> {
                net.minecraft.world.item.ItemStack sword = new net.minecraft.world.item.ItemStack(
                        net.minecraft.world.item.Items.f_42388_);
                sword.m_41663_(Enchantments.f_44977_, 3);
                yield sword;
            }
        };
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(TAG, piece.id);
        tag.m_128379_("Unbreakable", true);
        stack.m_41714_(net.minecraft.network.chat.Component.m_237113_(piece.name)
                .m_130938_(style -> style.m_131155_(false).m_178520_(0x5FE0C4)));
        // The display compound is put back into the tag below, so the lore is stored whether this
        // compound already existed or was newly made.
        CompoundTag display = tag.m_128469_("display");
        // Lore entries are stored as JSON text produced by Component.Serializer, one string per
        // line.
        ListTag lore = new ListTag();
        lore.add(StringTag.m_129297_(net.minecraft.network.chat.Component.Serializer.m_130703_(net.minecraft.network.chat.Component
                .m_237113_("Снаряжение Странника. Экипаж Артура оставил его на островах.")
                .m_130938_(style -> style.m_131155_(true).m_178520_(0x9AA8B4)))));
        lore.add(StringTag.m_129297_(net.minecraft.network.chat.Component.Serializer.m_130703_(net.minecraft.network.chat.Component
                .m_237113_("Идёт с тобой и в открытое море.")
                .m_130938_(style -> style.m_131155_(false).m_178520_(0x7FD8A0)))));
        // True only for BOOTS, HELMET, LEGGINGS and CHESTPLATE, the first four ordinals.
        if (piece.ordinal() <= Piece.CHESTPLATE.ordinal()) {
            lore.add(StringTag.m_129297_(net.minecraft.network.chat.Component.Serializer.m_130703_(net.minecraft.network.chat.Component
                    .m_237113_("В открытом море: 2 части дают дыхание и скорость под водой, 4 части защиту прилива.")
                    .m_130938_(style -> style.m_131155_(false).m_178520_(0xF2C75C)))));
        }
        display.m_128365_("Lore", lore);
        tag.m_128365_("display", display);
        return stack;
    }

    /**
     * Adds flat armour and toughness for the given slot. Across the four pieces: boots 3/1, helmet
     * 3/1, leggings 6/2, chestplate 8/2, a total of 20 armour and 6 toughness.
     */
    private static net.minecraft.world.item.ItemStack armour(net.minecraft.world.item.ItemStack stack,
                                                             net.minecraft.world.entity.EquipmentSlot slot,
                                                             int armor, int toughness) {
        if (stack.m_41720_() instanceof net.minecraft.world.item.DyeableLeatherItem dyeable) {
            dyeable.m_41115_(stack, TINT);
        }
        // Fixed per-slot UUIDs so the modifiers stay stable across stacks
        java.util.UUID armourId = java.util.UUID.nameUUIDFromBytes(
                ("velvarix:wanderer:" + slot.m_20751_()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        stack.m_41643_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_,
                new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        armourId, "wanderer_armor", armor,
                        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION), slot);
        // A different prefix from the armour id, so the two modifiers on one slot never share a
        // UUID.
        java.util.UUID toughId = java.util.UUID.nameUUIDFromBytes(
                ("velvarix:wanderer:t:" + slot.m_20751_()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        stack.m_41643_(net.minecraft.world.entity.ai.attributes.Attributes.f_22285_,
                new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        toughId, "wanderer_toughness", toughness,
                        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION), slot);
        return stack;
    }

    /**
     * Out-of-range islands return silently, with no item and no message.
     */
    public static void reward(ServerPlayer player, int island) {
        Piece piece = forIsland(island);
        if (piece == null) {
            return;
        }
        net.minecraft.world.item.ItemStack stack = create(piece);
        Backpacks.give(player, stack);
        // The chat message is two joined parts: the item name in aqua, then a grey hint.
        player.m_213846_(net.minecraft.network.chat.Component
                .m_237113_("Найдено снаряжение Странника: [" + piece.name + "]. ")
                .m_130940_(net.minecraft.ChatFormatting.AQUA)
                .m_7220_(net.minecraft.network.chat.Component.m_237113_(
                        "Его можно брать в открытое море, там оно и раскрывается.")
                        .m_130940_(net.minecraft.ChatFormatting.GRAY)));
    }

    /**
     * Counts only the head, chest, legs and feet slots, so held weapons or shields never count.
     * Any stack carrying the marker key counts, whatever piece id it stores.
     */
    private static int worn(ServerPlayer player) {
        int count = 0;
        for (net.minecraft.world.entity.EquipmentSlot slot : new net.minecraft.world.entity.EquipmentSlot[]{
                net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
                net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET}) {
            if (is(player.m_6844_(slot))) {
                count++;
            }
        }
        return count;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase and only for server-side players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // The rest of the method runs only when this sum is a multiple of 40. Effects last 80
        // ticks, twice that interval, so a refresh can arrive before the previous one runs out.
        if ((player.f_19797_ + player.m_19879_()) % 40 != 0) {
            return;
        }
        // Outside the sea dimension nothing is applied; effects already given simply expire.
        if (!player.m_9236_().m_46472_().equals(com.velvarix.sea.OpenSea.SEA)) {
            return;
        }
        int pieces = worn(player);
        // The thresholds stack: with four pieces both blocks run, giving all four effects. Each is
        // level I (amplifier 0), ambient, without particles, with its icon shown.
        if (pieces >= 2) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 80, 0, true, false, true));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19593_, 80, 0, true, false, true));
        }
        if (pieces >= 4) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 80, 0, true, false, true));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19592_, 80, 0, true, false, true));
        }
    }
}
