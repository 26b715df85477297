// Stand-in for the host: net.minecraft.world.item.ThrowablePotionItem.
package net.minecraft.world.item;

public class ThrowablePotionItem {
}
