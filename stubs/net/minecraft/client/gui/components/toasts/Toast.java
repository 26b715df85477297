// Stand-in for the host: a popup in the top-right corner.
package net.minecraft.client.gui.components.toasts;

/**
 * No methods, unlike the real interface, which has a render method.
 */
public interface Toast {
}
