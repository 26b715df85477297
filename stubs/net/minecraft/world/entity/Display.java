// Stand-in for the host: net.minecraft.world.entity.Display.
package net.minecraft.world.entity;

public class Display {
}
