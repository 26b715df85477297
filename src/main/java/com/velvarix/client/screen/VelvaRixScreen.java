package com.velvarix.client.screen;

/**
 * Marker interface for every VelvaRix-owned Screen, so our screens can be
 * recognised apart from vanilla's menus.
 */
public interface VelvaRixScreen {
}
