// Stand-in for the host: net.minecraft.client.gui.narration.NarrationElementOutput.
package net.minecraft.client.gui.narration;

public class NarrationElementOutput {
}
