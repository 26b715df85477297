// Stand-in for the host: net.minecraft.client.gui.components.toasts.SystemToast.
package net.minecraft.client.gui.components.toasts;

public class SystemToast {
}
