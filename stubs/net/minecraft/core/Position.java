// Stand-in for the host: net.minecraft.core.Position, a point readable as three doubles.
package net.minecraft.core;

public interface Position {
    double m_7096_();

    double m_7098_();

    double m_7094_();
}
