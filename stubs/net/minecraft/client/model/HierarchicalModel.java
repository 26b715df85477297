// Stand-in for the host: net.minecraft.client.model.HierarchicalModel.
package net.minecraft.client.model;

public class HierarchicalModel<T> {
}
