// Stand-in for the host: an element that can be narrated.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
