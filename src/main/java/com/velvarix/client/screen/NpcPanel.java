package com.velvarix.client.screen;

/**
 * Implemented by screens that show an NPC panel.
 */
public interface NpcPanel {
    /** The left edge of the NPC panel on screen. */
    int npcPanelLeft();
}
