// Stand-in for the host: net.minecraft.world.MenuProvider.
package net.minecraft.world;

public class MenuProvider {
}
