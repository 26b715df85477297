// Stand-in for the host: net.minecraft.world.item.UseAnim.
package net.minecraft.world.item;

public class UseAnim {
}
