// Stand-in for the host: net.minecraft.client.model.SpiderModel.
package net.minecraft.client.model;

public class SpiderModel<T> {
}
