// Stand-in for Forge: where a key mapping is active and with which contexts it conflicts.
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();
    boolean conflicts(IKeyConflictContext other);
}
