// Stand-in for the host: an item worn in an equipment slot.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Only the slot is declared; the game adds an equip sound and swap helper.
 */
public interface Equipable {
    EquipmentSlot m_40402_();
}
