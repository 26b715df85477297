// Stand-in for the host: net.minecraft.client.gui.components.ComponentRenderUtils.
package net.minecraft.client.gui.components;

public class ComponentRenderUtils {
}
