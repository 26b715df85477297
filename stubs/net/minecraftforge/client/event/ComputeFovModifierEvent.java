// Stand-in for Forge: lets the FOV modifier of a player be changed.
package net.minecraftforge.client.event;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

public class ComputeFovModifierEvent extends Event {
    private final Player player;
    private final float fovModifier;
    private float newFovModifier;

    public ComputeFovModifierEvent(Player player, float fovModifier) {
        this.player = player;
        this.fovModifier = fovModifier;
        this.newFovModifier = fovModifier;
    }

    public Player getPlayer() { return player; }
    /**
     * Nothing here reads this back, while Forge offers getNewFovModifier.
     */
    public void setNewFovModifier(float value) { newFovModifier = value; }
}
