// Stand-in for the host: net.minecraftforge.api.distmarker.Dist.
package net.minecraftforge.api.distmarker;

public class Dist {
}
