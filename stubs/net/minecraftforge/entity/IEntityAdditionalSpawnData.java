// Stand-in for the host: net.minecraftforge.entity.IEntityAdditionalSpawnData.
package net.minecraftforge.entity;

public interface IEntityAdditionalSpawnData {
}
