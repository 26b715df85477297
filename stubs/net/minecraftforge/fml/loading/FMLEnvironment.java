// Stand-in for the host: the physical side this process runs as (system property velvarix.dist).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = "client".equalsIgnoreCase(System.getProperty("velvarix.dist"))
            ? Dist.CLIENT : Dist.DEDICATED_SERVER;
}
