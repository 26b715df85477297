// Stand-in for the host: net.minecraftforge.common.util.BlockSnapshot.
package net.minecraftforge.common.util;

public class BlockSnapshot {
}
