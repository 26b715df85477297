// Stand-in for the host: net.minecraft.world.item.BoneMealItem.
package net.minecraft.world.item;

public class BoneMealItem {
}
