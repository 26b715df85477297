// Stand-in for the host: net.minecraft.client.gui.narration.NarratedElementType.
package net.minecraft.client.gui.narration;

public class NarratedElementType {
}
