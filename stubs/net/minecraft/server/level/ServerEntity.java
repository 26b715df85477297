// Stand-in for the host: net.minecraft.server.level.ServerEntity.
package net.minecraft.server.level;

public class ServerEntity {
}
