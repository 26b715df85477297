// Stand-in for the host: net.minecraft.client.gui.font.CodepointMap.
package net.minecraft.client.gui.font;

public class CodepointMap<T> {
}
