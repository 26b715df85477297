// Stand-in for the host: net.minecraft.client.model.SquidModel.
package net.minecraft.client.model;

public class SquidModel {
}
