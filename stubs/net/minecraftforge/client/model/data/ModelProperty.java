// Stand-in for Forge: a key of model data.
package net.minecraftforge.client.model.data;

public class ModelProperty<T> {
}
