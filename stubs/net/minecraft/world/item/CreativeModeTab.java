// Stand-in for the host: a creative inventory tab, its title, icon and the items it lists.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final Type type;
    private final Row row;
    private final int column;
    private final boolean showTitle;
    private final boolean canScroll;
    private final boolean alignedRight;
    private final String backgroundSuffix;
    private final boolean hasSearchBar;
    private final List<ResourceLocation> tabsBefore;
    private final List<ResourceLocation> tabsAfter;
    private ItemStack iconItemStack;
    private Collection<ItemStack> displayItems = new ArrayList<>();
    private Set<ItemStack> displayItemsSearchTab = new LinkedHashSet<>();

    CreativeModeTab(Builder b) {
        this.row = b.row;
        this.column = b.column;
        this.displayName = b.displayName;
        this.iconGenerator = b.iconGenerator;
        this.displayItemsGenerator = b.displayItemsGenerator;
        this.type = b.type;
        this.showTitle = b.showTitle;
        this.canScroll = b.canScroll;
        this.alignedRight = b.alignedRight;
        this.backgroundSuffix = b.backgroundSuffix;
        this.hasSearchBar = b.hasSearchBar;
        this.tabsBefore = b.tabsBefore;
        this.tabsAfter = b.tabsAfter;
    }

    /** Forge's builder. */
    public static Builder builder() { return new Builder(Row.TOP, 0); }

    public static Builder m_257815_(Row row, int column) { return new Builder(row, column); }

    public Component m_40786_() { return displayName; }

    public ItemStack m_40787_() {
        if (iconItemStack == null) iconItemStack = iconGenerator.get();
        return iconItemStack;
    }

    public String m_40788_() { return backgroundSuffix; }

    public boolean m_6563_() { return showTitle; }

    public boolean m_40791_() { return canScroll; }

    public int m_40793_() { return column; }

    public Row m_257903_() { return row; }

    public boolean m_257497_() { return !displayItems.isEmpty(); }

    public Type m_257962_() { return type; }

    public boolean m_6571_() { return alignedRight; }

    public boolean hasSearchBar() { return hasSearchBar; }

    public List<ResourceLocation> getTabsBefore() { return tabsBefore; }

    public List<ResourceLocation> getTabsAfter() { return tabsAfter; }

    /** buildContents */
    public void m_269498_(ItemDisplayParameters parameters) {
        List<ItemStack> items = new ArrayList<>();
        displayItemsGenerator.m_257865_(parameters, (stack, visibility) -> items.add(stack));
        this.displayItems = items;
        this.displayItemsSearchTab = new LinkedHashSet<>(items);
    }

    /** getDisplayItems */
    public Collection<ItemStack> m_260957_() { return displayItems; }

    /** getSearchTabDisplayItems */
    public Collection<ItemStack> m_261235_() { return displayItemsSearchTab; }

    /** contains */
    public boolean m_246454_(ItemStack stack) {
        for (ItemStack s : displayItemsSearchTab) if (ItemStack.m_150942_(s, stack)) return true;
        return false;
    }

    public enum Row { TOP, BOTTOM }

    public enum Type { CATEGORY, INVENTORY, HOTBAR, SEARCH }

    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }

    public record ItemDisplayParameters(Object f_268709_, boolean f_268429_, Object f_268485_) {
        public boolean m_269062_() { return f_268429_; }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    @FunctionalInterface
    public interface Output {
        void m_246267_(ItemStack stack, TabVisibility visibility);

        default void m_246342_(ItemStack stack) { m_246267_(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }

        default void m_246326_(ItemLike item) { m_246267_(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS); }

        default void m_246601_(Collection<ItemStack> stacks) {
            for (ItemStack s : stacks) m_246267_(s, TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }

    public static class Builder {
        private static final DisplayItemsGenerator EMPTY_GENERATOR = (p, o) -> {};
        private final Row row;
        private final int column;
        private Component displayName = Component.m_237119_();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator displayItemsGenerator = EMPTY_GENERATOR;
        private boolean canScroll = true;
        private boolean showTitle = true;
        private boolean alignedRight;
        private Type type = Type.CATEGORY;
        private String backgroundSuffix = "items.png";
        private boolean hasSearchBar;
        private final List<ResourceLocation> tabsBefore = new ArrayList<>();
        private final List<ResourceLocation> tabsAfter = new ArrayList<>();

        public Builder(Row row, int column) {
            this.row = row;
            this.column = column;
        }

        public Builder m_257941_(Component name) { this.displayName = name; return this; }

        public Builder m_257737_(Supplier<ItemStack> icon) { this.iconGenerator = icon; return this; }

        public Builder m_257501_(DisplayItemsGenerator generator) { this.displayItemsGenerator = generator; return this; }

        public Builder m_257826_(String suffix) { this.backgroundSuffix = suffix; return this; }

        public Builder m_257623_() { this.showTitle = false; return this; }

        public Builder m_257609_() { this.canScroll = false; return this; }

        public Builder m_257794_() { this.alignedRight = true; return this; }

        protected Builder m_257812_(Type type) { this.type = type; return this; }

        public Builder withSearchBar() { this.hasSearchBar = true; return this; }

        public Builder withTabsBefore(ResourceLocation... tabs) { this.tabsBefore.addAll(List.of(tabs)); return this; }

        public Builder withTabsAfter(ResourceLocation... tabs) { this.tabsAfter.addAll(List.of(tabs)); return this; }

        public CreativeModeTab m_257652_() { return new CreativeModeTab(this); }
    }
}
