// Stand-in for the host: a scrolling list of entries.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractContainerEventHandler implements Renderable, NarratableEntry {
    protected final Minecraft f_93386_;
    protected final int f_93387_;
    protected int f_93388_;
    protected int f_93389_;
    protected int f_93390_;
    protected int f_93391_;
    protected int f_93392_;
    protected int f_93393_;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
        this.f_93386_ = minecraft;
        this.f_93388_ = width;
        this.f_93389_ = height;
        this.f_93390_ = top;
        this.f_93391_ = bottom;
        this.f_93387_ = itemHeight;
        this.f_93392_ = 0;
        this.f_93393_ = width;
    }

    @Override public List<E> m_6702_() { return children; }

    protected int m_5775_() { return children.size(); }
    protected int m_5756_() { return m_5775_() * f_93387_; }
    public int m_93518_() { return Math.max(0, m_5756_() - (f_93391_ - f_93390_ - 4)); }
    public double m_93517_() { return scrollAmount; }
    public void m_93410_(double amount) { scrollAmount = Math.max(0.0, Math.min(amount, m_93518_())); }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return mouseY >= f_93390_ && mouseY <= f_93391_ && mouseX >= f_93392_ && mouseX <= f_93393_;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        m_93410_(scrollAmount - delta * f_93387_ / 2.0);
        return true;
    }

    /**
     * Draws nothing here, unlike the real list, which draws its background, entries and scroll
     * bar.
     */
    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        @Override public void m_93692_(boolean focused) {}
        /**
         * Always false here, and the setter above ignores its argument; in the real list an entry
         * counts as focused when it is the list's focused child.
         */
        @Override public boolean m_93696_() { return false; }
    }
}
