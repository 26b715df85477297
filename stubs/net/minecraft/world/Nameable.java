// Stand-in for the host: something with a name, possibly a custom one.
package net.minecraft.world;

public interface Nameable {
}
