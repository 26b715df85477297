// Stand-in for the host: net.minecraftforge.fml.ModList.
package net.minecraftforge.fml;

public class ModList {
}
