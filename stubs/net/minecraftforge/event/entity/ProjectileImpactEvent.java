// Stand-in for the host: net.minecraftforge.event.entity.ProjectileImpactEvent.
package net.minecraftforge.event.entity;

public class ProjectileImpactEvent {
}
