// Stand-in for the host: net.minecraft.world.level.storage.DimensionDataStorage.
package net.minecraft.world.level.storage;

public class DimensionDataStorage {
}
