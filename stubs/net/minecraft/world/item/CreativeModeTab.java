// Stand-in for the host: a creative inventory tab, its title, icon and the items it lists.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Stores the icon supplier and item generator but has no getIconItem or buildContents as in the
 * game, so the tab's icon and items are never produced.
 */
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

    public Component m_40786_() { return displayName; }

    public Type m_257962_() { return type; }

    public enum Row { TOP }

    public enum Type { CATEGORY, INVENTORY, SEARCH }

    public enum TabVisibility { PARENT_AND_SEARCH_TABS }

    public record ItemDisplayParameters(Object f_268709_, boolean f_268429_, Object f_268485_) {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    @FunctionalInterface
    public interface Output {
        void m_246267_(ItemStack stack, TabVisibility visibility);

        default void m_246342_(ItemStack stack) { m_246267_(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }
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

        public Builder withTabsBefore(ResourceLocation... tabs) { this.tabsBefore.addAll(List.of(tabs)); return this; }

        /**
         * Builds without the game's check that throws when a special tab such as INVENTORY is
         * given a display items generator.
         */
        public CreativeModeTab m_257652_() { return new CreativeModeTab(this); }
    }
}
