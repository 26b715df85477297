// Stand-in for the host: net.minecraft.world.item.ArmorMaterials.
package net.minecraft.world.item;

public class ArmorMaterials {
}
