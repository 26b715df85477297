package com.velvarix.combat;

import com.velvarix.item.FishingRodItem;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.event.ItemStackedOnOtherEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Right-clicking an enchanted book together with a single enchantable
 * or enchanted item consumes the book and lays its enchantments on the
 * item. Levels are held to the caps, incompatible enchantments are
 * refused, and an existing enchantment higher than the book offers is
 * kept. Anything that ends up above its normal maximum marks the item
 * as over the cap.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class BookBinding {

	private BookBinding() {}

	@SubscribeEvent
	public static void onStacked(ItemStackedOnOtherEvent event) {
		// Only a right-click binds a book; a left-click goes on as the normal stack swap.
		if (event.getClickAction() != ClickAction.SECONDARY) return;

		ItemStack carried = event.getCarriedItem();
		ItemStack inSlot = event.getStackedOnItem();
		ItemStack book;
		ItemStack target;
		// The book may be either the carried stack or the one in the slot, so the other one
		// becomes the target.
		if (inSlot.m_150930_(Items.f_42690_)) {
			book = inSlot;
			target = carried;
		} else if (carried.m_150930_(Items.f_42690_)) {
			book = carried;
			target = inSlot;
		} else {
			return;
		}
		// Two books are never merged, and an empty stack has nothing to take the enchantments.
		if (target.m_150930_(Items.f_42690_) || target.m_41619_()) return;
		// Only a single item takes a book, so a whole stack is never enchanted by one book.
		if (target.m_41613_() != 1 || !(target.m_41792_()
				|| target.m_41793_())) return;

		Map<Enchantment, Integer> result = apply(target, book);
		// The click is cancelled even when the book does not fit, so the stacks are not swapped in
		// that case either.
		event.setCanceled(true);
		if (result == null) {
			if (!event.getPlayer().m_9236_().m_5776_()) {
				event.getPlayer().m_5661_(Component
						.m_237115_("armory.velvarix.book_does_not_fit")
						.m_130940_(ChatFormatting.RED), true);
			}
			return;
		}
		// This writes the whole merged map, so enchantments the item already had are kept
		// alongside the new ones.
		EnchantmentHelper.m_44865_(result, target);
		for (Map.Entry<Enchantment, Integer> e : result.entrySet()) {
			// A level can pass the normal maximum when a cap from IsleBooks is higher, and then
			// the item is flagged.
			if (e.getValue() > e.getKey().m_6586_()) {
				target.m_41784_().m_128379_("FcOvercap", true);
			}
		}
		// The book is used up from whichever side it came from; the target stays where it was.
		if (book == inSlot) event.getCarriedSlotAccess().m_142104_(ItemStack.f_41583_);
		else event.getSlot().m_5852_(ItemStack.f_41583_);
		// The sound and message come only from the server side, so they are not repeated on the
		// client.
		if (!event.getPlayer().m_9236_().m_5776_()) {
			event.getPlayer().m_9236_().m_5594_(null,
					event.getPlayer().m_20183_(),
					SoundEvents.f_11887_, SoundSource.PLAYERS, 0.8F,
					1.1F);
			event.getPlayer().m_5661_(Component
					.m_237110_("armory.velvarix.book_applied",
							target.m_41786_())
					.m_130940_(ChatFormatting.AQUA), true);
		}
	}

	/**
	 * How the item changes if it takes the book, or {@code null} when
	 * it takes nothing. A book offering exactly the level the item
	 * already has raises it by one, up to the enchantment's maximum.
	 */
	public static Map<Enchantment, Integer> apply(ItemStack target,
			ItemStack book) {
		// This works on a copy, so the target's own enchantments are untouched until the caller
		// writes the result.
		Map<Enchantment, Integer> result = new LinkedHashMap<>(EnchantmentHelper
				.m_44831_(target));
		Map<Enchantment, Integer> offered = EnchantmentHelper
				.m_44882_(EnchantedBookItem.m_41163_(book));
		boolean changed = false;
		for (Map.Entry<Enchantment, Integer> entry : offered.entrySet()) {
			Enchantment enchantment = entry.getKey();
			// The higher of the two caps applies, so the book and the item can each raise the
			// limit.
			int cap = Math.max(IsleBooks.cap(book, enchantment),
					IsleBooks.cap(target, enchantment));
			// For example, a level 7 book against a cap of 5 offers 5.
			int level = Math.min(entry.getValue(), cap);
			// A fishing rod that accepts the enchantment takes it even where the enchantment
			// itself would refuse the item.
			boolean rod = target.m_41720_() instanceof FishingRodItem r
					&& r.accepts(enchantment);
			if (!rod && !enchantment.m_6081_(target)) continue;
			boolean compatible = true;
			for (Enchantment existing : result.keySet()) {
				// The enchantment is always compared with itself too, and that check is skipped
				// here, so an enchantment already on the item does not block its own upgrade.
				if (existing != enchantment && !existing.m_44695_(
						enchantment)) {
					compatible = false;
					break;
				}
			}
			if (!compatible) continue;
			int have = result.getOrDefault(enchantment, 0);
			int next;
			// With 3 on the item and a level 3 book, the result is 4, but never above the normal
			// maximum; above that maximum, equal levels give nothing.
			if (have == level) {
				next = Math.min(enchantment.m_6586_(), level + 1);
			} else {
				// A book lower than what the item has leaves the higher level in place.
				next = Math.max(have, level);
			}
			// No change for this enchantment, so it does not count toward the result.
			if (next <= have) continue;
			result.put(enchantment, next);
			changed = true;
		}
		// A null tells the caller that nothing was bound, so the book is kept.
		return changed ? result : null;
	}
}
