// Stand-in for the host: net.minecraft.world.level.block.state.properties.Half.
package net.minecraft.world.level.block.state.properties;

public class Half {
}
