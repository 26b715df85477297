package com.velvarix.combat;

import com.velvarix.VelvaRix;
import com.velvarix.sea.DropLoot;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Brings enchantment levels that are above their caps back down to
 * the cap, rather than removing them: on login, on opening a
 * container, on pickup and in a periodic sweep of the player's
 * inventory and ender chest.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class EnchantClamp {

	private EnchantClamp() {}

	/**
	 * Bring what a stack wears down to the caps, and its stored
	 * books too. Returns whether anything was changed.
	 */
	public static boolean fix(ItemStack stack) {
		// A stack with no tag has no enchantments to clamp.
		if (stack.m_41619_() || !stack.m_41782_()) return false;
		/* 10 is the compound tag type. */
		boolean changed = clamp(stack, stack.m_41783_()
				.m_128437_("Enchantments", 10));
		if (stack.m_150930_(Items.f_42690_)) {
			ListTag stored = EnchantedBookItem.m_41163_(stack);
			// Books keep their enchantments in the stored list, which is clamped on its own and
			// then the name is matched to the new level.
			if (clamp(stack, stored)) {
				changed = true;
				rename(stack, stored);
			}
		}
		return changed;
	}

	private static boolean clamp(ItemStack stack, ListTag list) {
		boolean changed = false;
		for (int i = 0; i < list.size(); i++) {
			CompoundTag entry = list.m_128728_(i);
			ResourceLocation id = ResourceLocation.m_135820_(
					entry.m_128461_("id"));
			// Unknown or malformed ids are skipped and left as they are.
			Enchantment enchantment = id == null ? null
					: ForgeRegistries.ENCHANTMENTS.getValue(id);
			if (enchantment == null) continue;
			int level = entry.m_128448_("lvl");
			// Only the stack's own cap applies here, unlike a binding, which also uses the book's
			// cap.
			int cap = IsleBooks.cap(stack, enchantment);
			if (level > cap) {
				entry.m_128376_("lvl", (short) cap);
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * A VelvaRix book that is not over the cap gets the name that
	 * matches its first stored enchantment at the clamped level.
	 */
	private static void rename(ItemStack stack, ListTag stored) {
		CompoundTag display = stack.m_41737_("display");
		// A book marked as over the cap keeps its name.
		if (IsleBooks.overcap(stack)) return;
		// Only names built from the VelvaRix book key are rewritten, so names given by players
		// stay as they are.
		if (display == null || !display.m_128461_("Name")
				.contains("armory.velvarix.book_name")) return;
		if (stored.isEmpty()) return;
		CompoundTag entry = stored.m_128728_(0);
		ResourceLocation id = ResourceLocation.m_135820_(
				entry.m_128461_("id"));
		Enchantment enchantment = id == null ? null
				: ForgeRegistries.ENCHANTMENTS.getValue(id);
		if (enchantment == null) return;
		stack.m_41714_(DropLoot
				.book(enchantment, entry.m_128448_("lvl")).m_41786_());
	}

	private static int fixAll(Container container) {
		int n = 0;
		for (int i = 0; i < container.m_6643_(); i++) {
			if (fix(container.m_8020_(i))) n++;
		}
		return n;
	}

	private static void fixPlayer(ServerPlayer player) {
		// Both the inventory and the ender chest are swept, and the count covers both.
		int n = fixAll(player.m_150109_()) + fixAll(player.m_36327_());
		if (n > 0) {
			// The open menu is resynced so the client sees the new levels.
			player.f_36095_.m_38946_();
			VelvaRix.LOGGER.info(
					"[VelvaRix] enchantments brought to their maximum on "
							+ "{} item(s) of {}", n,
					player.m_36316_().getName());
		}
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			fixPlayer(player);
		}
	}

	/**
	 * Clamps everything in a container's slots when it is opened.
	 */
	@SubscribeEvent
	public static void onOpen(PlayerContainerEvent.Open event) {
		boolean changed = false;
		for (Slot slot : event.getContainer().f_38839_) {
			if (fix(slot.m_7993_())) {
				// Marking the slot changed keeps the container's contents saved with the new
				// levels.
				slot.m_6654_();
				changed = true;
			}
		}
		if (changed) event.getContainer().m_38946_();
	}

	@SubscribeEvent
	public static void onPickup(EntityItemPickupEvent event) {
		// The stack is clamped in place before it reaches the inventory.
		fix(event.getItem().m_32055_());
	}

	/**
	 * A sweep every 200 ticks, staggered by entity id, for items that
	 * reach the player without a pickup.
	 */
	@SubscribeEvent
	public static void onTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END
				|| !(event.player instanceof ServerPlayer player)) return;
		// Adding the entity id spreads the sweeps over the 200 ticks, so players are not all swept
		// on the same tick.
		if ((player.f_19797_ + player.m_19879_()) % 200 != 0) return;
		fixPlayer(player);
	}
}
