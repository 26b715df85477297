// Stand-in for the host: net.minecraftforge.entity.PartEntity.
package net.minecraftforge.entity;

public class PartEntity<T> {
}
