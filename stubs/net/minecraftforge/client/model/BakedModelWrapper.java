// Stand-in for the host: net.minecraftforge.client.model.BakedModelWrapper.
package net.minecraftforge.client.model;

public class BakedModelWrapper<T> {
}
