package com.velvarix.client.screen;

/**
 * Marker interface for every VelvaRix-owned Screen, so our screens can be
 * recognised apart from vanilla's menus.
 */
public interface VelvaRixScreen {
    /** Called when the data the screen shows has changed; by default nothing is redone. */
    default void refresh() {}
}
