// Stand-in for the host: net.minecraftforge.fml.loading.FMLEnvironment.
package net.minecraftforge.fml.loading;

public class FMLEnvironment {
}
