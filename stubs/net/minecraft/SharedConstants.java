// Stand-in for the host: the game's version constants (1.20.1, data version 3465).
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion CURRENT = () -> () -> 3465;

    /** getCurrentVersion */
    public static WorldVersion m_183709_() {
        return CURRENT;
    }

    public interface WorldVersion {
        /** getDataVersion */
        DataVersion m_183476_();
    }

    public interface DataVersion {
        /** getVersion */
        int m_193006_();
    }
}
