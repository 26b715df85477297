// Stand-in for the host: net.minecraft.client.renderer.entity.ElderGuardianRenderer.
package net.minecraft.client.renderer.entity;

public class ElderGuardianRenderer {
}
