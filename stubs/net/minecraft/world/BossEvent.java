// Stand-in for the host: a boss bar: its name, progress, colour and style.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    private final UUID id;
    protected Component f_18840_;
    protected float f_146638_;
    protected BossBarColor f_18842_;
    protected BossBarOverlay f_18843_;
    protected boolean f_18844_;
    protected boolean f_18845_;

    public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id;
        this.f_18840_ = name;
        this.f_18842_ = color;
        this.f_18843_ = overlay;
        this.f_146638_ = 1.0F;
    }

    public void m_6456_(Component name) { this.f_18840_ = name; }

    public void m_142711_(float progress) { this.f_146638_ = progress; }

    public void m_6451_(BossBarColor color) { this.f_18842_ = color; }

    public BossEvent m_7003_(boolean darken) { this.f_18844_ = darken; return this; }

    public BossEvent m_7006_(boolean music) { this.f_18845_ = music; return this; }

    public enum BossBarColor {
        /**
         * Vanilla also has pink, green and white; they are absent here.
         */
        BLUE("blue"), RED("red"), YELLOW("yellow"), PURPLE("purple");

        private final String name;

        BossBarColor(String name) { this.name = name; }
    }

    public enum BossBarOverlay {
        /**
         * Vanilla also has NOTCHED_6 and NOTCHED_12; they are absent here.
         */
        PROGRESS("progress"), NOTCHED_10("notched_10"), NOTCHED_20("notched_20");

        private final String name;

        BossBarOverlay(String name) { this.name = name; }
    }
}
