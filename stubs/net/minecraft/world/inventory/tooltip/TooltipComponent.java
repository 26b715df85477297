// Stand-in for the host: extra data a tooltip can draw.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
