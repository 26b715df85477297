// Stand-in for the host: net.minecraft.world.item.BucketItem.
package net.minecraft.world.item;

public class BucketItem {
}
