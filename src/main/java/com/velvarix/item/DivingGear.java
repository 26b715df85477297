package com.velvarix.item;

/**
 * Marker for diving equipment.
 */
public interface DivingGear {
}
