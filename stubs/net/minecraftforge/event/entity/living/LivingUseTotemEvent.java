// Stand-in for the host: net.minecraftforge.event.entity.living.LivingUseTotemEvent.
package net.minecraftforge.event.entity.living;

public class LivingUseTotemEvent {
}
