// Stand-in for the host: net.minecraft.client.resources.model.Material.
package net.minecraft.client.resources.model;

public class Material {
}
