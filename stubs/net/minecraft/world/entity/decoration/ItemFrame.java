// Stand-in for the host: net.minecraft.world.entity.decoration.ItemFrame.
package net.minecraft.world.entity.decoration;

public class ItemFrame {
}
