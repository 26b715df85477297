// Stand-in for the host: a screen with its title, size, widgets and input handling; drawing only reaches the widgets.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    protected final Component f_96539_;
    private final List<GuiEventListener> f_96540_ = new ArrayList<>();
    private final List<NarratableEntry> f_169368_ = new ArrayList<>();
    protected Minecraft f_96541_;
    protected ItemRenderer f_96542_;
    public int f_96543_;
    public int f_96544_;
    public final List<Renderable> f_169369_ = new ArrayList<>();
    protected Font f_96547_;
    private boolean initialized;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component m_96636_() { return f_96539_; }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(f_169369_)) renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    public void m_280273_(GuiGraphics graphics) {
        // Only posts the Forge event here; the game also draws the background before posting it.
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.BackgroundRendered(this, graphics));
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // Only Escape is handled before the key goes to the focused child; the game's screens also
        // move focus with Tab and the arrow keys.
        if (key == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    public boolean m_6913_() { return true; }
    public void m_7379_() { f_96541_.m_91152_(null); }
    public boolean m_7043_() { return true; }

    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        f_169369_.add(widget);
        return m_7787_(widget);
    }

    protected <T extends GuiEventListener> T m_7787_(T listener) {
        f_96540_.add(listener);
        if (listener instanceof NarratableEntry entry) f_169368_.add(entry);
        return listener;
    }

    protected void m_169411_(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) f_169369_.remove(renderable);
        if (listener instanceof NarratableEntry entry) f_169368_.remove(entry);
        f_96540_.remove(listener);
        if (m_7222_() == listener) m_7522_(null);
    }

    protected void m_169413_() {
        f_169369_.clear();
        f_96540_.clear();
        f_169368_.clear();
    }

    @Override
    public List<? extends GuiEventListener> m_6702_() { return f_96540_; }

    protected void m_264313_(GuiEventListener listener) { m_7522_(listener); }

    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96542_ = minecraft.m_91291_();
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        if (initialized) {
            m_169413_();
            m_7522_(null);
        }
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Pre(this, f_96540_, this::m_7787_, this::m_169411_))) {
            m_7856_();
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, f_96540_, this::m_7787_, this::m_169411_));
        }
        initialized = true;
    }

    protected void m_232761_() {
        m_169413_();
        m_7522_(null);
        m_7856_();
    }

    protected void m_7856_() {}

    public void m_86600_() {}
    public void m_7861_() {}
    public void m_6574_(Minecraft minecraft, int width, int height) { m_6575_(minecraft, width, height); }

    public static List<Component> m_280152_(Minecraft minecraft, ItemStack stack) {
        return stack.m_41651_(minecraft.f_91074_, minecraft.f_91066_.f_92125_ ? TooltipFlag.f_256730_ : TooltipFlag.f_256752_);
    }

    public static boolean m_96637_() { return held(341) || held(345) || Minecraft.f_91002_ && (held(343) || held(347)); }
    public static boolean m_96638_() { return held(340) || held(344); }
    public static boolean m_96639_() { return held(342) || held(346); }

    private static boolean held(int key) {
        Minecraft mc = Minecraft.m_91087_();
        // Key state comes from the client's f_91068_ object and is false when there is no client,
        // whereas the game polls the window's key state.
        return mc != null && mc.f_91068_.isHeld(key);
    }
}
