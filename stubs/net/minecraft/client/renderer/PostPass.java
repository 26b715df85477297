// Stand-in for the host: net.minecraft.client.renderer.PostPass.
package net.minecraft.client.renderer;

public class PostPass {
}
