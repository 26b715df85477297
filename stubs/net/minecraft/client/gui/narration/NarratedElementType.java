// Stand-in for the host: kinds of narrated text.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    /**
     * Only TITLE here; the real enum also has POSITION, HINT and USAGE.
     */
    TITLE
}
