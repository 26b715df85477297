// Stand-in for the host: net.minecraft.client.model.HeadedModel, a model with a head part.
package net.minecraft.client.model;

public interface HeadedModel {
}
