// Stand-in for the host: net.minecraft.world.item.ProjectileWeaponItem.
package net.minecraft.world.item;

public class ProjectileWeaponItem {
}
