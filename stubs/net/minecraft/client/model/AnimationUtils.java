// Stand-in for the host: net.minecraft.client.model.AnimationUtils.
package net.minecraft.client.model;

public class AnimationUtils {
}
