// Stand-in for the host: turns elapsed milliseconds into whole ticks and a partial tick.
package net.minecraft.client;

public class Timer {
    public float f_92518_;
    public float f_92519_;
    private long f_92520_;
    private final float f_92521_;

    public Timer(float ticksPerSecond, long nowMs) {
        this.f_92521_ = 1000.0F / ticksPerSecond;
        this.f_92520_ = nowMs;
    }

    public int m_92525_(long nowMs) {
        f_92519_ = (nowMs - f_92520_) / f_92521_;
        f_92520_ = nowMs;
        f_92518_ += f_92519_;
        int ticks = (int) f_92518_;
        f_92518_ -= ticks;
        return ticks;
    }
}
