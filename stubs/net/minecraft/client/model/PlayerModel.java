// Stand-in for the host: net.minecraft.client.model.PlayerModel.
package net.minecraft.client.model;

public class PlayerModel<T> {
}
