// Stand-in for the host: net.minecraft.client.gui.components.AbstractSelectionList.
package net.minecraft.client.gui.components;

public class AbstractSelectionList<T> {
}
