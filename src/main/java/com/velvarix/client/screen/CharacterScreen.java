/*
 * Edits the local player's look as a draft, lists owned and buyable cosmetics and pets, and
 * previews the result on a live, turnable model. Init copies the player's current appearance into
 * the draft, and rebuild() then recreates every button for the current tab. Each frame
 * computeHover runs first, so the list, the preview and the tooltip all see the same hovered row.
 * shownAppearance lays the hovered or pinned item over a copy of the draft, and renderPreview
 * briefly swaps that copy into the client's appearance map and restores it afterwards. Purchases
 * go through a confirmation screen and then a packet; Save sends the draft.
 */
package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.ClientAppearances;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.ClientSkins;
import com.velvarix.client.Prices;
import com.velvarix.client.Tutorial;
import com.velvarix.client.render.IslanderRenderer;
import com.velvarix.client.render.PetRenderer;
import com.velvarix.client.widget.Icons;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.OceanTheme;
import com.velvarix.client.widget.ScrollBar;
import com.velvarix.cosmetic.Appearance;
import com.velvarix.cosmetic.Catalogue;
import com.velvarix.cosmetic.CosmeticDef;
import com.velvarix.cosmetic.CosmeticSlot;
import com.velvarix.cosmetic.FishermanSkin;
import com.velvarix.cosmetic.PetType;
import com.velvarix.item.PetTokenItem;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SAppearance;
import com.velvarix.net.c2s.C2SBuyCosmetic;
import com.velvarix.net.c2s.C2SBuyPet;
import com.velvarix.social.Prefixes;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Quaternionf;

/**
 * The character editor: Body, Wardrobe, Shop and Pets down the left rail, with a
 * live preview stage on the right.
 *
 * <p>In the shop and on the pet shelf one click shows the item on the preview;
 * buying always goes through a confirmation prompt.</p>
 *
 * <p>Wings widen the preview, so the model shrinks to keep them on the stage.</p>
 */
@OnlyIn(Dist.CLIENT)
public class CharacterScreen extends Screen
{
    /** First-time setup: cannot be cancelled, and saving opens the handbook. */
    private final boolean firstTime;

    /**
     * The rail's tabs. The key builds each tab's translation key and is what on(String) matches
     * against.
     */
    private enum Tab
    {
        /**
         * The order of the constants is the order of the rail buttons, from y 64 downwards at a
         * 24-pixel pitch.
         */
        BODY("body"), WARDROBE("wardrobe"), SHOP("shop"), PETS("pets");

        final String key;

        Tab(final String key)
        {
            this.key = key;
        }

        Component title()
        {
            return Component.m_237115_("character.velvarix.tab." + key);
        }
    }

    /**
     * Changed only together with a call to rebuild(), so the disabled rail button and the slot
     * picker match the tab that is shown.
     */
    private Tab tab = Tab.BODY;
    /** The draft the preview shows; only Save sends it to the server. */
    private Appearance draft;
    /**
     * Body yaw of the preview in degrees; 180 faces the viewer, which is what Home resets to.
     * Dragging and the arrow keys change it freely, and renderPreview folds it back into 0 to 360.
     */
    private float spin = 180.0F;
    /**
     * True from a press on the stage until any mouse release; while set, drags turn the model.
     */
    private boolean dragging;
    /**
     * Last x seen during a drag, so each drag event turns the model by just the distance moved
     * since the previous one.
     */
    private double lastDragX;
    /** The list's first visible row. */
    private int scroll;
    /**
     * One scroll bar serves both the item list and the pet shelf, since only one of them is on
     * screen at a time.
     */
    private final ScrollBar bar = new ScrollBar();

    /**
     * The slot whose items the Wardrobe and Shop lists show. The picker button cycles it, and
     * tryOn sets it to the item's own slot.
     */
    private CosmeticSlot browsing = CosmeticSlot.HAT;
    /**
     * Recomputed at the start of every frame; null whenever the cursor is not over a card.
     */
    private CosmeticDef hoverItem;
    /** One click shows the item on the avatar; the second asks about it. */
    private CosmeticDef pinned;
    private FishermanSkin hoverFace;

    /** Item row pitch and card height. */
    private static final int ROW_H = 32;
    /**
     * With a 32 pitch and 28-pixel cards, a 4-pixel gap separates rows, and the gap belongs to no
     * row for hover or click.
     */
    private static final int CARD_H = 28;

    /** Pet row pitch and card height. */
    private static final int PET_ROW_H = 34;
    private static final int PET_CARD_H = 30;

    /** First text line inside a pet card. */
    private static final int PET_LINE_1 = FCScreenStyle.twoLineTop(PET_CARD_H);
    /** Second text line inside a pet card. */
    private static final int PET_LINE_2 = PET_LINE_1 + 12;

    /** Where the pet shelf starts, below the two hint lines. */
    private int petListTop()
    {
        // The two hint lines are drawn at y 72 and 83, so the shelf begins below them. petAt,
        // clickPets and petRowsThatFit all read this value so their rows line up with the drawn
        // ones.
        return 108;
    }

    /**
     * firstTime decides whether Cancel and Escape work and whether saving leads on to the
     * handbook.
     */
    public CharacterScreen(final boolean firstTime)
    {
        super(Component.m_237115_("character.velvarix.title"));
        this.firstTime = firstTime;
    }

    /**
     * An ordinary editor that can be cancelled.
     */
    public CharacterScreen()
    {
        this(false);
    }

    public boolean isFirstTime()
    {
        return firstTime;
    }

    /** Open straight on the tab with the given key. */
    public static CharacterScreen on(final String tabKey)
    {
        // A key that matches no tab leaves the screen on Body.
        final CharacterScreen screen = new CharacterScreen();
        for (final Tab t : Tab.values())
        {
            if (t.key.equals(tabKey))
            {
                screen.tab = t;
            }
        }
        return screen;
    }

    /**
     * Open on the tab that wears or sells the item, browsing its slot, with the
     * item already shown on the preview.
     */
    public static CharacterScreen tryOn(final CosmeticDef def)
    {
        final CharacterScreen screen = new CharacterScreen();
        // An owned item is opened in the wardrobe to wear, and an unowned one in the shop to try.
        screen.tab = ClientAppearances.owns(def.id()) ? Tab.WARDROBE : Tab.SHOP;
        screen.browsing = def.slot();
        // Held until init, because the draft is only created there.
        screen.pendingTry = def;
        return screen;
    }

    /** Open on the pet shelf with the pet shown on the preview. */
    public static CharacterScreen tryOnPet(final PetType pet)
    {
        final CharacterScreen screen = new CharacterScreen();
        screen.tab = Tab.PETS;
        // A pet you already own has nothing to try.
        if (!ClientProgress.get().pets().contains(pet.id()))
        {
            screen.pinnedPet = pet;
        }
        return screen;
    }

    /** Applied on init: pinned in the shop, worn on the draft otherwise. */
    private CosmeticDef pendingTry;

    @Override
    protected void m_7856_()
    {
        // The draft is a copy, so edits leave the player's live appearance untouched until Save.
        Tutorial.markCharacterOpened();
        this.draft = ClientAppearances.self().copy();
        // Cleared once used, so a later init does not apply the same item again.
        if (this.pendingTry != null)
        {
            // Unowned items are pinned for a try-on; owned ones go straight onto the draft.
            if (this.tab == Tab.SHOP)
            {
                this.pinned = this.pendingTry;
            }
            else
            {
                this.draft.wear(this.pendingTry.slot(), this.pendingTry.id());
            }
            this.pendingTry = null;
        }
        rebuild();
    }

    private void rebuild()
    {
        // Every button is removed and re-added, so any state change that affects the buttons must
        // be followed by rebuild().
        this.m_169413_();

        final int rail = sidebarWidth();
        int y = 64;
        for (final Tab value : Tab.values())
        {
            final Tab target = value;
            // Switching tabs resets the scroll, because both lists share it, and drops the shop
            // pin so a try-on does not follow the player to another tab.
            final OceanButton button = new OceanButton(16, y, rail, 20, value.title(),
                    b -> { this.tab = target; this.scroll = 0; this.pinned = null; rebuild(); }).noIcon();
            // The current tab's button is disabled, which marks it as selected and stops it being
            // pressed again.
            button.f_93623_ = this.tab != value;
            this.m_142416_(button);
            y += 24;
        }

        // Save and Cancel sit under the stage, or under the list panel when the stage is dropped
        // on a narrow screen.
        final int actionX = stageWidth() == 0 ? panelX()  : stageLeft();
        final int actionSpan = stageWidth() == 0 ? panelWidth()  : stageWidth();
        // The span is split into two buttons with an 8-pixel gap; a 280-wide stage gives two
        // buttons of 136.
        final int actionW = (actionSpan - 8) / 2;
        // The buttons sit 16 pixels above the bottom edge and are 20 high.
        this.m_142416_(new OceanButton(actionX, this.f_96544_ - 16 - 20, actionW, 20,
                Component.m_237115_("character.velvarix.save"), b -> save()).noIcon());
        final OceanButton closeButton = new OceanButton(actionX + actionW + 8, this.f_96544_ - 16 - 20, actionW, 20,
                Component.m_237115_("gui.cancel"), b -> this.m_7379_()).noIcon();
        // First-time setup can only be left by saving.
        closeButton.f_93623_ = !this.firstTime;
        this.m_142416_(closeButton);

        // The try-on buttons only exist when something is pinned on the Shop or Pets tab.
        buildTryOn();

        // Body and Pets have no slot picker.
        switch (this.tab)
        {
            case WARDROBE, SHOP -> buildSlotPicker();
            default -> {}
        }
    }

    /**
     * Under the preview: buy buttons for the pinned item or pet, one per currency
     * it can be bought with, plus a button to take the try-on off again.
     */
    private void buildTryOn()
    {
        // With no stage there is no preview to try anything on, so no buy buttons are made.
        if (stageWidth() == 0)
        {
            return;
        }
        final boolean item = this.tab == Tab.SHOP && this.pinned != null;
        final boolean pet = this.tab == Tab.PETS && this.pinnedPet != null;
        if (!item && !pet)
        {
            return;
        }
        // bottom matches the stage's bottom in renderPreview; the Try-off button takes the row
        // just above it.
        final int bottom = this.f_96544_ - 16 - 26;
        final int y = bottom - 20;
        // w is half the stage's inner width less an 8-pixel gap, and full is the whole inner
        // width, 8 pixels in from each side.
        final int w = (stageWidth() - 16 - 8) / 2;
        final int x = stageLeft() + 8;
        final int full = stageWidth() - 16;

        // Only a price above zero offers that currency, so a pinned item can have one buy button,
        // two, or none.
        final long coins = item ? Prices.of(this.pinned.coinPrice()) : Prices.of(this.pinnedPet.coinPrice());
        final long pearls = item ? Prices.of(this.pinned.premiumPrice()) : Prices.of(this.pinnedPet.pearlPrice());

        // Copied into locals so the button actions keep the item that was pinned when they were
        // built.
        final CosmeticDef def = this.pinned;
        final PetType pickedPet = this.pinnedPet;

        // One button per currency the item can be bought with.
        final List<Component> labels = new ArrayList<>();
        final List<Boolean> withPearls = new ArrayList<>();
        if (coins > 0)
        {
            labels.add(Component.m_237110_("character.velvarix.buy_coins", Units.grouped(coins)));
            withPearls.add(false);
        }
        if (pearls > 0)
        {
            labels.add(Component.m_237110_("character.velvarix.buy_pearls", Units.grouped(pearls)));
            withPearls.add(true);
        }
        final Component off = Component.m_237115_("character.velvarix.try_off");

        // Two buttons go side by side only when both labels fit in half the stage;
        // otherwise they stack.
        int widest = 0;
        for (final Component l : labels)
        {
            // Each button needs its text width plus 14 pixels of padding.
            widest = Math.max(widest, this.f_96547_.m_92852_(l) + 14);
        }
        // Example: a 200-wide stage gives w = (200 - 24) / 2 = 88, so both labels must measure 74
        // pixels or less to share a row.
        final boolean side = labels.size() == 2 && widest <= w;
        // No rows when nothing is for sale, one row side by side, or otherwise one full-width row
        // per label, stacked upwards from the Try-off button.
        final int rows = labels.isEmpty() ? 0 : (side ? 1 : labels.size());
        final int rowY = y - rows * 20;
        for (int i = 0; i < labels.size(); i++)
        {
            final boolean pay = withPearls.get(i);
            final int bx = side ? x + i * (w + 8) : x;
            final int by = side ? rowY : rowY + i * 20;
            final int bw = side ? w : full;
            // A buy button only opens the confirmation prompt, with the currency already chosen;
            // nothing is bought until the player confirms there.
            this.m_142416_(new OceanButton(bx, by, bw, 16, labels.get(i), btn ->
            {
                if (item)
                {
                    askForCosmetic(def, pay);
                }
                else
                {
                    askForPet(pickedPet, pay);
                }
            }).noIcon().tinted(pay ? 0xE58CFF : 0xF5C542));
        }
        // Clears both kinds of pin and rebuilds, which removes the buy buttons again.
        this.m_142416_(new OceanButton(x, y, full, 16, off, btn ->
        {
            this.pinned = null;
            this.pinnedPet = null;
            rebuild();
        }).noIcon().subtle());
    }

    /** The body can be edited during first-time setup or before the character is created. */
    private boolean canEditBody()
    {
        // True during first-time setup, or for a draft that has not yet been marked created.
        return this.firstTime || !this.draft.created();
    }

    private void buildSlotPicker()
    {
        // The picker sits at y 74. The wardrobe adds Take off at 98, which is why the list tops
        // are 108 in the shop and 132 in the wardrobe.
        final int x = panelX();
        final int y = 74;
        this.m_142416_(new OceanButton(x, y, panelWidth(), 20,
                Component.m_237115_(this.browsing.translationKey()),
                b ->
                {
                    // Shift steps backwards through the slots. The scroll and the pin are reset
                    // because the list now shows another slot.
                    this.browsing = cycle(CosmeticSlot.values(), this.browsing, Screen.m_96638_() ? -1 : 1);
                    this.scroll = 0;
                    this.pinned = null;
                    rebuild();
                }).noIcon());
        if (this.tab == Tab.WARDROBE)
        {
            this.m_142416_(new OceanButton(x, y + 24, panelWidth(), 20,
                    Component.m_237115_("character.velvarix.take_off"),
                    b -> { this.draft.wear(this.browsing, null); rebuild(); }).noIcon());
        }
    }

    private static <T extends Enum<T>> T cycle(final T[] values, final T current, final int direction)
    {
        // Adding values.length keeps the sum non-negative for a step of -1: at ordinal 0 in an
        // n-value enum, (0 - 1 + n) % n = n - 1, the last slot.
        final int index = (current.ordinal() + direction + values.length) % values.length;
        return values[index];
    }

    /** Where the skin heading sits on the Body tab. */
    private int bodyHeadingY()
    {
        // Skin heading position; the face picture and its text are laid out 12 to 16 pixels below
        // it.
        return 96 + 10;
    }

    private int faceGridY()
    {
        return bodyHeadingY() + 14;
    }

    /** The width of the tab rail. */
    private int sidebarWidth()
    {
        // Layout decides the rail width from the screen width, with 112 passed as the base.
        return Layout.sidebarFor(this.f_96543_, 112);
    }

    /** Left edge of the list panel, clear of the rail. */
    private int panelX()
    {
        // The rail starts 16 in, and the panel leaves 16 more after it.
        return sidebarWidth() + 32;
    }

    /** Width left for the list panel and the stage together. */
    private int columnsWidth()
    {
        // Everything to the right of the panel start, less a 16-pixel right margin, but never
        // below 80.
        return Math.max(80, this.f_96543_ - 16 - panelX());
    }

    private int panelWidth()
    {
        final int stage = stageWidth();
        // When there is a stage, the panel loses the stage width plus a 16-pixel gap, and it still
        // never drops below 80.
        return Math.max(80, stage == 0 ? columnsWidth() : columnsWidth() - stage - 16);
    }

    /**
     * Width of the preview stage: a third of the screen, at most 280. It gives up
     * room so the panel keeps at least 132, and is dropped (0) below 120.
     */
    private int stageWidth()
    {
        // Worked example: a 480-wide screen with 300 for the columns gives stage 160 and panel 300
        // - 160 - 16 = 124. That is 8 short of 132, so the stage shrinks to 152. With 250 for the
        // columns the stage would shrink to 102, below 120, and so becomes 0.
        int stage = Math.min(280, this.f_96543_ / 3);
        final int panel = columnsWidth() - stage - 16;
        if (panel < 132)
        {
            stage -= 132 - panel;
        }
        return stage < 120 ? 0 : stage;
    }

    private int stageLeft()
    {
        // The stage is aligned to the right edge with a 16-pixel margin.
        return this.f_96543_ - 16 - stageWidth();
    }

    private int stageCentre()
    {
        return stageLeft() + stageWidth() / 2;
    }

    @Override
    public void m_280273_(final GuiGraphics g)
    {
        OceanBackground.renderBehind(g, this.f_96543_, this.f_96544_);
    }

    @Override
    public void m_88315_(final GuiGraphics g, final int mouseX, final int mouseY, final float partialTick)
    {
        // The hover is worked out before anything is drawn, so the rows, the preview and the
        // tooltip all agree on it this frame.
        m_280273_(g);
        OceanTheme.sign(g, this.f_96543_ / 2, 22, this.m_96636_());
        computeHover(mouseX, mouseY);

        final int listX = panelX();
        final int listW = panelWidth();
        // The panel runs from y 56 down to 26 pixels above the bottom margin, leaving room for the
        // action buttons.
        OceanTheme.panel(g, listX - 8, 56.0F, listW + 16, this.f_96544_ - 56 - 16 - 26);

        switch (this.tab)
        {
            case BODY -> renderSwatches(g, listX, faceGridY(), mouseX, mouseY);
            case WARDROBE -> renderList(g, listX, listW, mouseX, mouseY, false);
            case SHOP -> renderList(g, listX, listW, mouseX, mouseY, true);
            case PETS -> renderPets(g, listX, listW, mouseX, mouseY);
        }

        // The preview comes after the list and the purse comes last among the custom drawing; both
        // still sit under the widgets.
        renderPreview(g, mouseX, mouseY, partialTick);
        renderPurse(g);

        // Widgets are drawn above the preview.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 450.0F);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280168_().m_85849_();

        // Drawn after the widgets so the tooltip covers them.
        cosmeticTooltip(g, mouseX, mouseY);
    }

    /** Last, so the words sit above the preview instead of under it. */
    private void cosmeticTooltip(final GuiGraphics g, final int mouseX, final int mouseY)
    {
        // Only one of the two hovers can be set, since computeHover fills either the item or the
        // pet depending on the tab.
        if (this.hoverPet != null)
        {
            petTooltip(g, mouseX, mouseY);
            return;
        }
        if (this.hoverItem == null)
        {
            return;
        }
        final List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237115_(this.hoverItem.translationKey()).m_130948_(this.hoverItem.rarity().color()));
        lines.add(Component.m_237115_(this.hoverItem.slot().translationKey()).m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_(this.hoverItem.rarity().translationKey()).m_130948_(this.hoverItem.rarity().color()));
        lines.add(sourceNote(this.hoverItem).m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
        if (Prices.of(this.hoverItem.coinPrice()) > 0)
        {
            lines.add(Component.m_237110_("gui.velvarix.coins", Prices.of(this.hoverItem.coinPrice())).m_130940_(ChatFormatting.GOLD));
        }
        if (Prices.of(this.hoverItem.premiumPrice()) > 0)
        {
            lines.add(Component.m_237110_("gui.velvarix.pearls", Prices.of(this.hoverItem.premiumPrice())).m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        // Perks show as a percentage with one decimal: a magnitude of 0.05 reads 5.0.
        if (this.hoverItem.perk() != null && this.hoverItem.perk().magnitude() > 0)
        {
            lines.add(Component.m_237110_("cosmetic.velvarix.perk",
                    Component.m_237115_(this.hoverItem.perk().type().translationKey()),
                    String.format(Locale.ROOT, "%.1f", this.hoverItem.perk().magnitude() * 100.0F)).m_130940_(ChatFormatting.AQUA));
        }
        g.m_280666_(this.f_96547_, lines, mouseX, mouseY);
    }

    /** A pet's tooltip: its name, rarity, description, bonus and, if not owned, its prices. */
    private void petTooltip(final GuiGraphics g, final int mouseX, final int mouseY)
    {
        final PetType pet = this.hoverPet;
        // The field is read once into a local, and a null here draws nothing.
        if (pet == null)
        {
            return;
        }
        final List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237115_(pet.translationKey()).m_130948_(pet.rarity().color()));
        lines.add(Component.m_237115_(pet.rarity().translationKey()).m_130948_(pet.rarity().color()));
        lines.add(Component.m_237115_(pet.descriptionKey()).m_130940_(ChatFormatting.GRAY));
        // QUALITY is shown as a plain amount; the others are fractions turned into percentages, so
        // 0.125 reads +12.5%.
        final String amount = pet.bonus() == PetType.Bonus.QUALITY
                ? String.format(Locale.ROOT, "+%.1f", pet.amount())
                : String.format(Locale.ROOT, "+%.1f%%", pet.amount() * 100.0F);
        lines.add(Component.m_237110_("pet.velvarix.gives",
                Component.m_237110_(pet.bonus().translationKey(), "").getString().trim(), amount)
                .m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237115_("pet.velvarix.owning").m_130940_(ChatFormatting.DARK_GRAY));
        // Prices only matter for pets the player has not got yet.
        if (!ClientProgress.get().pets().contains(pet.id()))
        {
            if (Prices.of(pet.coinPrice()) > 0)
            {
                lines.add(Component.m_237110_("gui.velvarix.coins", Prices.of(pet.coinPrice())).m_130940_(ChatFormatting.GOLD));
            }
            if (Prices.of(pet.pearlPrice()) > 0)
            {
                lines.add(Component.m_237110_("gui.velvarix.pearls", Prices.of(pet.pearlPrice())).m_130940_(ChatFormatting.LIGHT_PURPLE));
            }
        }
        g.m_280666_(this.f_96547_, lines, mouseX, mouseY);
    }

    /**
     * The pet held on the stage. It is set by a first click on an unowned pet or by tryOnPet, and
     * cleared by Try off or by clicking an owned pet.
     */
    private PetType pinnedPet;
    /**
     * Recomputed every frame, like hoverItem.
     */
    private PetType hoverPet;

    private void computeHover(final int mouseX, final int mouseY)
    {
        // All the hovers are cleared first, so nothing from another tab carries over.
        this.hoverItem = null;
        this.hoverFace = null;
        this.hoverPet = null;
        switch (this.tab)
        {
            case WARDROBE, SHOP -> this.hoverItem = itemAt(mouseX, mouseY, this.tab == Tab.SHOP);
            case PETS -> this.hoverPet = petAt(mouseX, mouseY);
            default -> {}
        }
    }

    /** Same pixels the render drew, so a hover can never name a row that is not under the cursor. */
    private CosmeticDef itemAt(final double mouseX, final double mouseY, final boolean shop)
    {
        // The list is rebuilt here, so hit testing sees the same items and order that renderList
        // drew.
        final List<CosmeticDef> items = visibleItems(shop);
        final int x = panelX();
        final int w = panelWidth();
        // Below the slot picker: one button in the shop, two in the wardrobe.
        final int top = 74 + (shop ? 24 : 48) + 10;
        final int bottom = this.f_96544_ - 52;
        // At least one row, even when the screen is too short for a full card.
        final int rows = Math.max(1, (bottom - top) / ROW_H);

        for (int i = 0; i < rows && i + this.scroll < items.size(); i++)
        {
            final int y = top + i * ROW_H;
            // Only the 28-pixel card counts, not the 4-pixel gap below it.
            if (mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + CARD_H)
            {
                return items.get(i + this.scroll);
            }
        }
        return null;
    }

    /** Same rows {@link #renderPets} draws. */
    private PetType petAt(final double mouseX, final double mouseY)
    {
        // The same top, pitch and row count as renderPets and clickPets.
        final PetType[] pets = PETS;
        final int x = panelX();
        final int w = panelWidth();
        final int top = petListTop();
        final int bottom = this.f_96544_ - 52;
        final int rows = Math.max(1, (bottom - top) / PET_ROW_H);

        for (int i = 0; i < rows && i + this.scroll < pets.length; i++)
        {
            final int y = top + i * PET_ROW_H;
            if (mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + PET_CARD_H)
            {
                return pets[i + this.scroll];
            }
        }
        return null;
    }

    /** The draft, or a copy of it with the hovered or pinned item on. */
    private Appearance shownAppearance()
    {
        // A pinned item stays on when the mouse leaves.
        final CosmeticDef trying = this.hoverItem != null ? this.hoverItem : this.pinned;
        // With nothing to lay over it, the draft itself is returned and no copy is made.
        if (trying == null && this.hoverFace == null)
        {
            return this.draft;
        }
        // A copy, so a hovered or pinned item never lands in the draft that Save sends.
        final Appearance shown = this.draft.copy();
        if (this.hoverFace != null)
        {
            shown.setSkin(this.hoverFace);
        }
        if (trying != null)
        {
            // A hovered item replaces the pinned one in the same slot, because the hover is picked
            // first.
            shown.wear(trying.slot(), trying.id());
        }
        return shown;
    }

    /** The pet under the cursor, else the pinned one. */
    private PetType shownPet()
    {
        return this.hoverPet != null ? this.hoverPet : this.pinnedPet;
    }

    // ------------------------------------------------------------------
    // Preview
    // ------------------------------------------------------------------

    /** Whatever we are trying on, named under the islander. Null when nothing is held up. */
    private Component tryingOn()
    {
        // The caption picks a hovered or pinned item first, then a hovered face, then a hovered or
        // pinned pet.
        final CosmeticDef trying = this.hoverItem != null ? this.hoverItem : this.pinned;
        if (trying != null)
        {
            return Component.m_237115_(trying.translationKey()).m_130948_(trying.rarity().color());
        }
        if (this.hoverFace != null)
        {
            return Component.m_237115_(this.hoverFace.translationKey());
        }
        final var shown = shownPet();
        if (shown != null)
        {
            return Component.m_237115_(shown.translationKey()).m_130948_(shown.rarity().color());
        }
        return null;
    }

    private void renderPreview(final GuiGraphics g, final int mouseX, final int mouseY, final float partialTick)
    {
        // On a narrow screen the stage is dropped and nothing is previewed.
        if (stageWidth() == 0)
        {
            return;
        }
        final int cx = stageCentre();
        final int top = 56;
        // The same bottom as buildTryOn uses, 26 pixels above the bottom margin.
        final int bottom = this.f_96544_ - 16 - 26;
        OceanTheme.panel(g, stageLeft(), top, stageWidth(), bottom - top);

        // Folds any angle into 0 to 360: -30 becomes 330, and 725 becomes 5.
        this.spin = ((this.spin % 360.0F) + 360.0F) % 360.0F;

        // The model is as large as the stage allows; wide wings shrink it so they
        // stay inside the frame.
        float shouldered = 1.7F;
        // Only shown wings with art affect the size; without them the divisor stays 1.7.
        final var shownWings = Catalogue.get(shownAppearance().worn(CosmeticSlot.WINGS));
        if (shownWings != null && shownWings.art() != null)
        {
            // Example: wings with a reach of 2 span 8 + 4 = 12, giving 1.7 × 12 / 8 = 2.55, inside
            // the 1.7 to 3.6 clamp.
            final float span = 8.0F + 2.0F * shownWings.art().reach();
            shouldered = Mth.m_14036_(1.7F * span / 8.0F, 1.7F, 3.6F);
        }
        // Example: a stage 300 high and 280 wide gives min(125, 165) = 125 with no wings, and
        // min(125, 110) = 110 with the wings above. The model is never drawn smaller than 30.
        final int scale = Math.max(30, Math.min(
                Math.round((bottom - top) / 2.4F), Math.round(stageWidth() / shouldered)));

        // Mouse-look: the head turns and nods toward the cursor, within limits.
        final int feetY = top + (bottom - top) / 2 + Math.round(scale * 0.95F);
        final float faceY = feetY - scale * 1.55F;
        // atan turns the cursor's offset into an angle: a cursor 60 pixels left of centre gives
        // atan(1) ≈ 0.785, which becomes about 23.6 degrees of head turn (limit 32). The nod is
        // limited to 20 degrees.
        final float centre = (float) Math.atan((cx - mouseX) / 60.0F);
        final float gaze = (float) Math.atan((faceY - mouseY) / 60.0F);
        final float look = this.spin + Mth.m_14036_(centre * 30.0F, -32.0F, 32.0F);
        final float nod = Mth.m_14036_(-gaze * 16.0F, -20.0F, 20.0F);

        // The real appearance is saved, and the shown one is put under the player's id so the
        // renderer draws the preview. The finally block puts it back even if drawing throws.
        final Appearance previous = ClientAppearances.get(this.f_96541_.f_91074_.m_20148_());
        ClientAppearances.put(this.f_96541_.f_91074_.m_20148_(), shownAppearance());
        PetRenderer.previewing = true;
        // The pet under the cursor or pinned, otherwise the pet from the saved appearance; with no
        // saved appearance, no pet.
        PetRenderer.previewPet = shownPet() != null ? shownPet() : previous == null ? null : previous.pet();

        final LocalPlayer player = this.f_96541_.f_91074_;
        // The player's body, head, yaw and pitch are saved, with both current and previous-tick
        // values, so the real player is left as it was after the preview.
        final float oldBody = player.f_20883_, oldBodyO = player.f_20884_;
        final float oldYaw = player.m_146908_(), oldPitch = player.m_146909_();
        final float oldHead = player.f_20885_, oldHeadO = player.f_20886_;
        try
        {
            // Current and previous-tick values are set equal, so interpolation adds no movement
            // between frames.
            player.f_20883_ = player.f_20884_ = this.spin;
            player.m_146922_(look);
            player.m_146926_(nod);
            player.f_20885_ = player.f_20886_ = look;

            // Vanilla draws the model upside-down; rotate it back and tilt slightly.
            final Quaternionf pose = new Quaternionf().rotateZ(3.1415927F).rotateX(-0.12F);
            IslanderRenderer.inGui = true;
            InventoryScreen.m_280432_(g, cx, feetY, scale, pose, null, player);

        }
        finally
        {
            // Also clears the static preview flags, so the world renderer does not keep drawing in
            // preview mode.
            IslanderRenderer.inGui = false;
            player.f_20883_ = oldBody;
            player.f_20884_ = oldBodyO;
            player.m_146922_(oldYaw);
            player.m_146926_(oldPitch);
            player.f_20885_ = oldHead;
            player.f_20886_ = oldHeadO;
            ClientAppearances.put(this.f_96541_.f_91074_.m_20148_(), previous);
            PetRenderer.previewing = false;
            PetRenderer.previewPet = null;
        }

        // The trail is drawn after the model.
        trailPreview(g, cx, feetY, scale, partialTick);

        // True exactly when buy buttons are showing; the caption strip is then 40 high instead of
        // 30, and the drag hint is left out.
        final boolean trying = this.tab == Tab.SHOP && this.pinned != null
                || this.tab == Tab.PETS && this.pinnedPet != null;
        final int stripTop = bottom - (trying ? 40 : 30);

        // The caption strip is drawn above the model.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
        g.m_280509_(stageLeft() + 2, stripTop, stageLeft() + stageWidth() - 2, bottom - 2, 0xE0060E16);
        g.m_280509_(stageLeft() + 2, stripTop, stageLeft() + stageWidth() - 2, stripTop + 1, 0x33FFFFFF);
        g.m_280168_().m_85849_();

        final Component worn = tryingOn();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 350.0F);
        if (worn != null)
        {
            Layout.drawCentered(g, this.f_96547_, Component.m_237110_("character.velvarix.trying_on", worn),
                    cx, stripTop + 4, stageWidth() - 14, 0xFF6FD0DD);
        }
        if (!trying)
        {
            Layout.drawCentered(g, this.f_96547_, Component.m_237115_("character.velvarix.drag_hint"),
                    cx, stripTop + 16, stageWidth() - 14, 0xFF9DB0C0);
        }
        g.m_280168_().m_85849_();
    }

    // ------------------------------------------------------------------
    // Trail preview
    // ------------------------------------------------------------------

    /** One particle of the trail preview. */
    private record Mote(float x, float y, float vx, float vy, float born, float life, int kind) {}

    /**
     * The motes all belong to the trail in motesFor; when the shown trail changes they are
     * cleared, so one trail's particles never mix with another's.
     */
    private final List<Mote> motes = new ArrayList<>();
    /**
     * Time of the previous frame, used to measure how long the last frame took.
     */
    private float moteClock;
    /**
     * Countdown to the next emission; it goes negative as time passes and is paid back 0.09 per
     * mote.
     */
    private float nextMote;
    private String motesFor;
    /**
     * The page opened when the link on the Body tab is clicked.
     */
    private static final String SITE = "https://studio.example/profile#skin";

    /**
     * The shown trail, drawn as particles drifting about the avatar's feet, using
     * the client's own particle sprites.
     */
    private void trailPreview(final GuiGraphics g, final int cx, final int feetY, final int scale,
            final float partialTick)
    {
        // With no trail shown, the motes are dropped so none linger when a trail comes back.
        final String trail = shownAppearance().worn(CosmeticSlot.TRAIL);
        if (trail == null)
        {
            this.motes.clear();
            return;
        }
        if (!trail.equals(this.motesFor))
        {
            this.motes.clear();
            this.motesFor = trail;
        }

        final float now = Ink.time();
        // The frame time is capped at 0.1, so after a pause, or on the first frame when moteClock
        // is 0, at most two motes come out at once.
        final float dt = Math.min(0.1F, Math.max(0.0F, now - this.moteClock));
        this.moteClock = now;

        // Continuous emitter, not a fixed burst.
        this.nextMote -= dt;
        while (this.nextMote <= 0.0F)
        {
            this.nextMote += 0.09F;
            // Each mote starts within ±0.25 scale of the centre, up to 0.12 scale above the feet,
            // with a sideways drift of ±5 per time unit.
            final float side = (float) (Math.random() - 0.5) * scale * 0.5F;
            final float up = -(float) Math.random() * scale * 0.12F;
            final float drift = (float) (Math.random() - 0.5) * 10.0F;
            // Petals and snow drift up slowly; the rest rise fast.
            final float rise = kindRises(trail)
                    ? -(10.0F + (float) Math.random() * 12.0F)
                    : -(2.0F + (float) Math.random() * 4.0F);
            this.motes.add(new Mote(cx + side, feetY + up, drift, rise,
                    now, 0.9F + (float) Math.random() * 0.6F, (int) (Math.random() * 1000)));
        }

        // Expired motes are removed before drawing, so the list stays bounded by the emission rate
        // times the longest life.
        this.motes.removeIf(m -> now - m.born() > m.life());

        // The atlas that the particle sprite names below are looked up in.
        final TextureAtlas atlas = (TextureAtlas) this.f_96541_.m_91097_().m_118506_(TextureAtlas.f_118260_);

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 350.0F);
        RenderSystem.enableBlend();
        for (final Mote m : this.motes)
        {
            final float age = now - m.born();
            final float t = age / m.life();
            final float x = m.x() + m.vx() * age;
            final float y = m.y() + m.vy() * age;
            // Sized with the model, at least 4 px.
            final int size = Math.max(4, Math.round(scale * 0.11F));
            final String sprite = spriteFor(trail, m.kind(), t);
            final int rgb = tintFor(trail, m.kind(), now);
            // Fades in over the first 15% of life, then out linearly: t = 0.075 gives 0.5, and t =
            // 0.575 gives 0.5 again.
            final float alpha = t < 0.15F ? t / 0.15F : 1.0F - (t - 0.15F) / 0.85F;
            g.m_280246_((rgb >> 16 & 255) / 255.0F, (rgb >> 8 & 255) / 255.0F, (rgb & 255) / 255.0F,
                    Mth.m_14036_(alpha, 0.0F, 1.0F));
            g.m_280159_(Math.round(x - size / 2.0F), Math.round(y - size / 2.0F), 0, size, size,
                    atlas.m_118316_(new ResourceLocation("minecraft", sprite)));
        }
        // The shader colour is reset so later drawing is not tinted.
        g.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
        g.m_280168_().m_85849_();
    }

    /** False for the slow-drifting petals and snow. */
    private static boolean kindRises(final String trail)
    {
        return !trail.equals("trail_petals") && !trail.equals("trail_snow");
    }

    /** The particle sprite for a trail at life fraction {@code t}. */
    private static String spriteFor(final String trail, final int kind, final float t)
    {
        // frame counts 0 to 7 across the life; the generic and glitter sprites use 7 - frame, so
        // they step from 7 down to 0.
        final int frame = Mth.m_14045_((int) (t * 8.0F), 0, 7);
        return switch (trail)
        {
            case "trail_bubbles" -> "bubble_pop_" + Mth.m_14045_((int) (t * 5.0F), 0, 4);
            case "trail_notes" -> "note";
            case "trail_snow" -> "generic_" + (7 - frame);
            case "trail_hearts" -> "heart";
            case "trail_flame" -> "flame";
            // Each petal keeps one of 12 sprites for its whole life, chosen by its kind.
            case "trail_petals" -> "cherry_" + kind % 12;
            case "trail_stars" -> "glitter_" + (7 - frame);
            case "trail_souls" -> "soul_fire_flame";
            case "trail_glow" -> "glow";
            default -> "glitter_" + (7 - frame);
        };
    }

    private static int tintFor(final String trail, final int kind, final float now)
    {
        return switch (trail)
        {
            // Aurora hues start spread by kind and move 0.2 of the colour wheel per time unit. The
            // mask drops the alpha byte that HSBtoRGB sets.
            case "trail_aurora" -> Color.HSBtoRGB(
                    ((kind % 90) / 90.0F + now * 0.2F) % 1.0F, 0.7F, 1.0F) & 0xFFFFFF;
            case "trail_notes" -> Color.HSBtoRGB((kind % 24) / 24.0F, 0.7F, 1.0F) & 0xFFFFFF;
            case "trail_snow" -> 0xEAF6FF;
            case "trail_glow" -> 0x7FFFE0;
            default -> 0xFFFFFF;
        };
    }

    // ------------------------------------------------------------------
    // Panels
    // ------------------------------------------------------------------

    private void renderSwatches(final GuiGraphics g, final int x, final int y,
            final int mouseX, final int mouseY)
    {
        final int w = panelWidth();
        final int top = bodyHeadingY();
        Layout.drawLeft(g, this.f_96547_, Component.m_237115_("character.velvarix.skin_title"),
                x, top, w, 0xFFE9F1F6);

        // A quarter of the panel width, held between 24 and 40 pixels.
        final int face = Math.min(40, Math.max(24, w / 4));
        final ResourceLocation skin = ClientSkins.self();
        // A dark frame 2 pixels wider than the face on each side.
        g.m_280509_(x - 2, top + 12, x + face + 2, top + 14 + face + 2, 0xFF05080B);
        // Reads from the standard 64×64 skin layout: the face at (8, 8), then the hat layer at
        // (40, 8) drawn over it.
        g.m_280411_(skin, x, top + 14, face, face, 8.0F, 8.0F, 8, 8, 64, 64);
        g.m_280411_(skin, x, top + 14, face, face, 40.0F, 8.0F, 8, 8, 64, 64);

        final Appearance self = ClientAppearances.self();
        // Says whether the player has their own skin, an HD one, or the default.
        final Component kind = self.customSkin()
                ? Component.m_237115_(self.skinHd() ? "character.velvarix.skin_hd" : "character.velvarix.skin_own")
                : Component.m_237115_("character.velvarix.skin_default");
        Layout.drawLeft(g, this.f_96547_, kind, x + face + 8, top + 16, w - face - 8, 0xFF6FD0DD);
        // The prefix in use, if any.
        if (Prefixes.has(self))
        {
            Layout.drawLeft(g, this.f_96547_, Component.m_237110_("character.velvarix.prefix_line",
                    Prefixes.tag(self)), x + face + 8, top + 28, w - face - 8, 0xFF9DB0C0);
        }

        // Where a custom skin is uploaded.
        int cardY = top + 14 + face + 10;
        cardY += Layout.drawWrapped(g, this.f_96547_, Component.m_237115_("character.velvarix.skin_site"), x, cardY, w, 8, 0xFF9DB0C0) + 4;
        cardY += Layout.drawWrapped(g, this.f_96547_, Component.m_237115_("character.velvarix.skin_prices"), x, cardY, w, 6, 0xFFE9F1F6) + 6;
        // The hover box runs from 2 pixels above the link to 12 below, the same box clickSiteLink
        // tests.
        final boolean hover = mouseX >= x && mouseX < x + w && mouseY >= cardY - 2 && mouseY < cardY + 12;
        // Remembered for the click test; it stays -1 until the Body tab has been drawn once.
        this.siteLinkY = cardY;
        Layout.drawLeft(g, this.f_96547_,
                Component.m_237113_("https://studio.example/profile#skin").m_130940_(hover ? ChatFormatting.WHITE : ChatFormatting.AQUA),
                x, cardY, w, 0xFFFFFF);
    }

    private int siteLinkY = -1;

    /**
     * Clicks only count on the Body tab and after the link has been drawn, and the box matches the
     * one renderSwatches draws.
     */
    private boolean clickSiteLink(final double mouseX, final double mouseY)
    {
        if (this.tab != Tab.BODY || this.siteLinkY < 0)
        {
            return false;
        }
        final int x = panelX();
        if (mouseX < x || mouseX >= x + panelWidth() || mouseY < this.siteLinkY - 2 || mouseY >= this.siteLinkY + 12)
        {
            return false;
        }
        // The platform's opener handles the page.
        Util.m_137581_().m_137646_(SITE);
        return true;
    }

    private void drawLocked(final GuiGraphics g, final int x, int y)
    {
        // Wraps the message to the panel width and draws it at an 11-pixel line pitch.
        for (final FormattedCharSequence line : this.f_96547_.m_92923_(Component.m_237115_("character.velvarix.locked"), panelWidth()))
        {
            g.m_280649_(this.f_96547_, line, x, y, 0xFF9DB0C0, false);
            y += 11;
        }
    }

    /** Wardrobe: every item owned, worn or not. Shop: everything left to buy. */
    private List<CosmeticDef> visibleItems(final boolean shop)
    {
        // Built again on every call (render, hover, click, scroll), so a purchase or a change of
        // slot shows up on the next frame.
        final List<CosmeticDef> out = new ArrayList<>();
        for (final CosmeticDef def : Catalogue.inSlot(this.browsing))
        {
            final boolean owned = ClientAppearances.owns(def.id());
            if (shop)
            {
                // Only what is not owned yet and can be bought.
                if (!owned && def.purchasable())
                {
                    out.add(def);
                }
            }
            else if (owned)
            {
                out.add(def);
            }
        }
        // By rarity, then by price, counting a pearl as fifty coins.
        out.sort(Comparator.comparingInt((CosmeticDef d) -> d.rarity().ordinal())
            .thenComparingLong(d -> d.coinPrice() > 0 ? d.coinPrice() : d.premiumPrice() * 50L));
        return out;
    }

    private void renderList(final GuiGraphics g, final int x, final int w,
            final int mouseX, final int mouseY, final boolean shop)
    {
        final List<CosmeticDef> items = visibleItems(shop);
        // Below the slot picker: one button in the shop, two in the wardrobe.
        final int top = 74 + (shop ? 24 : 48) + 10;
        final int bottom = this.f_96544_ - 52;
        final int rows = Math.max(1, (bottom - top) / ROW_H);
        // Clamped every frame, so a list that shrinks after a purchase does not leave the scroll
        // past its end.
        this.scroll = Layout.clampScroll(this.scroll, items.size(), rows);

        if (items.isEmpty())
        {
            g.m_280614_(this.f_96547_, Component.m_237115_(
                    shop ? "character.velvarix.shop_empty" : "character.velvarix.wardrobe_empty"),
                    x, top, 0xFF9DB0C0, false);
            return;
        }

        for (int i = 0; i < rows && i + this.scroll < items.size(); i++)
        {
            final CosmeticDef def = items.get(i + this.scroll);
            final int y = top + i * ROW_H;
            final boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + CARD_H;
            // A row is marked when the draft wears it or, in the shop, when it is the pinned
            // try-on.
            final boolean equipped = def.id().equals(this.draft.worn(this.browsing))
                    || (shop && def == this.pinned);
            final int tier = def.rarity().tint();

            FCScreenStyle.buttonRow(g, x, y, w, CARD_H, tier, hovered, equipped, shop, false);
            // Premium items get their highlight plate on every row.
            if (def.source() == CosmeticDef.Source.PREMIUM)
            {
                PassStyle.highlight(g, x, y, w, CARD_H,
                        equipped || hovered);
            }

            // Prices are measured first so the name stops before them.
            int priceW = 0;
            if (shop)
            {
                final PlayerProgress purse = ClientProgress.get();
                int right = x + w - 8;
                if (Prices.of(def.premiumPrice()) > 0)
                {
                    final int pw = Icons.priceWidth(this.f_96547_, Prices.of(def.premiumPrice()));
                    Icons.price(g, this.f_96547_, Prices.of(def.premiumPrice()), true, right - pw, y + 10,
                            purse.premium() >= Prices.of(def.premiumPrice()) ? 0xE58CFF : 0x6E5A80);
                    right -= pw + 8;
                    priceW += pw + 8;
                }
                if (Prices.of(def.coinPrice()) > 0)
                {
                    final int pw = Icons.priceWidth(this.f_96547_, Prices.of(def.coinPrice()));
                    Icons.price(g, this.f_96547_, Prices.of(def.coinPrice()), false, right - pw, y + 10,
                            purse.coins() >= Prices.of(def.coinPrice()) ? 0xF5C542 : 0x7A6634);
                    priceW += pw + 8;
                }
                // priceW adds up both widths and gaps plus 6 pixels, so the name stops short of
                // the prices.
                priceW += 6;
            }

            // 10 pixels of left padding and 8 on the right, less the room the prices take.
            final int room = w - 18 - priceW;
            final int ty = y + FCScreenStyle.twoLineTop(CARD_H);
            Layout.drawLeft(g, this.f_96547_, Component.m_237115_(def.translationKey()).m_130948_(def.rarity().color()),
                    x + 10, ty, room, 0xFFFFFF);

            // The rarity as a small tinted badge.
            final int sy = ty + 12;
            final Component rarityLabel = Component.m_237115_(def.rarity().translationKey()).m_130948_(def.rarity().color());
            final int tierW = this.f_96547_.m_92852_(rarityLabel);
            // A badge behind the rarity text in the tier colour at 18% opacity.
            g.m_280509_(x + 8, sy - 1, x + 12 + tierW, sy + 9, Ink.alpha(0xFF000000 | tier, 0.18f));
            g.m_280614_(this.f_96547_, rarityLabel, x + 10, sy, 0xFFFFFF, false);
            final Component note = sourceNote(def);
            final int noteX = x + 10 + tierW + 8;
            // The source note is drawn only if it fits in what remains of the name's room;
            // otherwise it is left out.
            if (this.f_96547_.m_92852_(note) <= x + 10 + room - noteX)
            {
                g.m_280614_(this.f_96547_, note, noteX, sy, 0xFF9DB0C0, false);
            }
        }

        // The bar sits just right of the panel, over the same rows.
        this.bar.draw(g, x + w + 2, top, bottom, items.size(), rows, this.scroll);
    }

    private static Component sourceNote(final CosmeticDef def)
    {
        // Covers every source value, so there is no default branch.
        return switch (def.source())
        {
            case SHOP -> Component.m_237115_("character.velvarix.from_shop");
            case PREMIUM -> Component.m_237115_("character.velvarix.from_premium");
            case EARNED -> Component.m_237115_("character.velvarix.from_earned");
            case STARTER -> Component.m_237115_("character.velvarix.from_starter");
        };
    }

    /** Pets by rarity, then by price, counting a pearl as fifty coins. */
    private static final PetType[] PETS = Arrays.stream(PetType.values())
            .sorted(Comparator.comparingInt((PetType p) -> p.rarity().ordinal())
                .thenComparingLong(p -> p.coinPrice() > 0 ? p.coinPrice() : p.pearlPrice() * 50L))
            .toArray(PetType[]::new);

    private void renderPets(final GuiGraphics g, final int x, final int w,
            final int mouseX, final int mouseY)
    {
        final PlayerProgress progress = ClientProgress.get();
        // The pet taken from the live appearance, not from the draft, because pets are changed
        // straight from the shelf.
        final PetType out = ClientAppearances.self().pet();

        Layout.drawLeft(g, this.f_96547_, Component.m_237115_("character.velvarix.pets_hint"),
                x, 72, w, 0xFF9DB0C0);
        Layout.drawLeft(g, this.f_96547_, Component.m_237115_("character.velvarix.pets_hint2"),
                x, 72 + 11, w, 0xFF9DB0C0);

        final PetType[] pets = PETS;
        final int top = petListTop();
        final int bottom = this.f_96544_ - 52;
        final int rows = Math.max(1, (bottom - top) / PET_ROW_H);
        // Clamped so the last page is full: 12 pets with 5 rows allow a scroll of 0 to 7.
        this.scroll = Mth.m_14045_(this.scroll, 0, Math.max(0, pets.length - rows));

        // The rows, with their item icons, are drawn as one managed batch.
        final int shelfRows = rows;
        final int shelfScroll = this.scroll;
        g.m_286007_(() -> drawPetRows(g, x, w, mouseX, mouseY, pets, top, shelfRows, shelfScroll, progress, out));

        // The bar appears only when the pets overflow the shelf.
        if (pets.length > rows)
        {
            this.bar.draw(g, x + w + 2, top, top + rows * PET_ROW_H, pets.length, rows, this.scroll);
        }
    }

    /**
     * One token stack per pet, made the first time that pet's row is drawn and reused after that.
     */
    private static final Map<PetType, ItemStack> PET_STACKS = new EnumMap<>(PetType.class);

    /** The pet rows: card, token icon, name, bonus, and the action or prices on the right. */
    private void drawPetRows(final GuiGraphics g, final int x, final int w,
            final int mouseX, final int mouseY, final PetType[] pets, final int top, final int rows,
            final int scroll, final PlayerProgress progress, final PetType out)
    {
        for (int i = 0; i < rows && i + scroll < pets.length; i++)
        {
            final PetType pet = pets[i + scroll];
            final int y = top + i * PET_ROW_H;
            final boolean owned = progress.pets().contains(pet.id());
            final boolean active = pet == out;
            final boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + PET_CARD_H;
            final int tier = pet.rarity().tint();
            FCScreenStyle.buttonRow(g, x, y, w, PET_CARD_H, tier, hovered, active, !owned, false);

            final int icon = 20;
            final int ix = x + 8;
            // A 20-pixel icon centred in the 30-pixel card, 5 pixels from its top.
            final int iy = y + (PET_CARD_H - icon) / 2;
            g.m_280509_(ix - 1, iy - 1, ix + icon + 1, iy + icon + 1, 0xFF04070A);
            g.m_280509_(ix, iy, ix + icon, iy + icon, owned ? 0x40000000 | tier : 0xFF0B1620);
            g.m_280509_(ix, iy, ix + icon, iy + 1, 0xFF1E313E);
            g.m_280509_(ix, iy + icon - 1, ix + icon, iy + icon, 0x66000000);
            g.m_280168_().m_85836_();
            // Moves to the icon's centre and scales by 20/16, so the 16-pixel item drawn at (-8,
            // -8) fills the 20-pixel box.
            g.m_280168_().m_252880_(ix + icon / 2.0F, iy + icon / 2.0F, 0.0F);
            g.m_280168_().m_85841_(icon / 16.0F, icon / 16.0F, 1.0F);
            g.m_280480_(PET_STACKS.computeIfAbsent(pet, PetTokenItem::of), -8, -8);
            g.m_280168_().m_85849_();

            final int textX = ix + icon + 8;
            final int room = x + w - 8 - textX - 8;
            // Room kept for the action or price on the right.
            final int actionW = active ? this.f_96547_.m_92852_(Component.m_237115_("character.velvarix.pet_out"))
                    : owned ? this.f_96547_.m_92852_(Component.m_237115_("character.velvarix.pet_call"))
                    : pet == this.pinnedPet ? this.f_96547_.m_92852_(Component.m_237115_("character.velvarix.pet_confirm"))
                    : Math.max(Icons.priceWidth(this.f_96547_, Prices.of(pet.pearlPrice())),
                    Prices.of(pet.coinPrice()) > 0 ? Icons.priceWidth(this.f_96547_, Prices.of(pet.coinPrice())) : 0);
            // Two prices only for a pet that is not owned and not pinned and also has a coin
            // price; then the prices stack on the two text lines.
            final boolean twoPrices = !active && !owned && pet != this.pinnedPet && Prices.of(pet.coinPrice()) > 0;
            // With two prices each text line only avoids the price on its own line.
            final int avoid1 = twoPrices ? Icons.priceWidth(this.f_96547_, Prices.of(pet.pearlPrice())) : actionW;
            final int avoid2 = twoPrices ? Icons.priceWidth(this.f_96547_, Prices.of(pet.coinPrice())) : actionW;
            Layout.drawLeft(g, this.f_96547_, Component.m_237115_(pet.translationKey()).m_130948_(pet.rarity().color()),
                    textX, y + PET_LINE_1, Math.max(24, room - avoid1), 0xFFFFFFFF);
            Layout.drawLeft(g, this.f_96547_, Component.m_237110_(pet.bonus().translationKey(), bonusText(pet)),
                    textX, y + PET_LINE_2, Math.max(24, room - avoid2), 0xFF8FA6BC);

            if (active)
            {
                Layout.drawRight(g, this.f_96547_, Component.m_237115_("character.velvarix.pet_out"),
                        x + w - 8, y + 11, actionW, 0x74D69A);
            }
            else if (owned)
            {
                Layout.drawRight(g, this.f_96547_, Component.m_237115_("character.velvarix.pet_call"),
                        x + w - 8, y + 11, actionW, 0xFFE9F1F6);
            }
            else if (pet == this.pinnedPet)
            {
                Layout.drawRight(g, this.f_96547_, Component.m_237115_("character.velvarix.pet_confirm"),
                        x + w - 8, y + 11, actionW, 0xFF79B4D8);
            }
            else
            {
                // A pet with a single price is assumed to cost pearls, and that price is drawn
                // centred on the row.
                final int right = x + w - 8;
                final int pw = Icons.priceWidth(this.f_96547_, Prices.of(pet.pearlPrice()));
                final int pearlColour = progress.premium() >= Prices.of(pet.pearlPrice()) ? 0xE58CFF : 0x6E5A80;
                // Two prices: pearls on the first line, coins on the second.
                if (Prices.of(pet.coinPrice()) > 0)
                {
                    Icons.price(g, this.f_96547_, Prices.of(pet.pearlPrice()), true, right - pw, y + PET_LINE_1, pearlColour);
                    final int cw = Icons.priceWidth(this.f_96547_, Prices.of(pet.coinPrice()));
                    Icons.price(g, this.f_96547_, Prices.of(pet.coinPrice()), false, right - cw, y + PET_LINE_2,
                            progress.coins() >= Prices.of(pet.coinPrice()) ? 0xF5C542 : 0x7A6634);
                }
                else
                {
                    // A single price sits in the middle of the row.
                    Icons.price(g, this.f_96547_, Prices.of(pet.pearlPrice()), true, right - pw, y + 11, pearlColour);
                }
            }
        }

    }

    private static Component bonusText(final PetType pet)
    {
        // Four bonuses show as percentages (0.05 gives +5.0%), QUALITY rounds to a whole number
        // (2.6 gives +3), and LUCK keeps two decimals.
        return switch (pet.bonus())
        {
            case VALUE, BITE, ESSENCE, TREASURE -> Component.m_237113_(String.format(Locale.ROOT, "+%.1f%%", pet.amount() * 100.0F));
            case QUALITY -> Component.m_237113_(String.format(Locale.ROOT, "+%d", Math.round(pet.amount())));
            case LUCK -> Component.m_237113_(String.format(Locale.ROOT, "+%.2f", pet.amount()));
        };
    }

    /**
     * Goes over the same rows as petAt and renderPets; a click on a gap or outside the shelf
     * returns false.
     */
    private boolean clickPets(final double mouseX, final double mouseY, final int button)
    {
        final PlayerProgress progress = ClientProgress.get();
        final PetType out = ClientAppearances.self().pet();
        final PetType[] pets = PETS;
        final int x = panelX();
        final int w = panelWidth();
        final int top = petListTop();
        final int bottom = this.f_96544_ - 52;
        final int rows = Math.max(1, (bottom - top) / PET_ROW_H);

        for (int i = 0; i < rows && i + this.scroll < pets.length; i++)
        {
            final int y = top + i * PET_ROW_H;
            if (mouseX < x || mouseX >= x + w || mouseY < y || mouseY >= y + PET_CARD_H)
            {
                continue;
            }
            final PetType pet = pets[i + this.scroll];

            // For an owned pet the buy packet is sent with its last flag set. The pet's id calls
            // it out, and an empty id puts away the pet that is out now.
            if (progress.pets().contains(pet.id()))
            {
                // Wear it, or put it away — that is the whole relationship with an owned pet.
                final boolean putAway = pet == out;
                // Clicking an owned pet also drops any pet held on the stage.
                this.pinnedPet = null;
                FCNetwork.toServer(new C2SBuyPet(putAway ? "" : pet.id(), false, true));
                return true;
            }
            // The first click pins the pet to the stage; a second click asks to buy it.
            if (pet == this.pinnedPet)
            {
                askForPet(pet);
                return true;
            }
            // First click: the pet is held on the stage, and rebuild adds its buy buttons.
            this.pinnedPet = pet;
            rebuild();
            return true;
        }
        return false;
    }

    private void renderPurse(final GuiGraphics g)
    {
        final PlayerProgress progress = ClientProgress.get();
        // Coins and pearls sit in the bottom-left corner, 46 and 34 pixels above the bottom
        // margin.
        Icons.wallet(g, this.f_96547_, progress.coins(), false, 16, this.f_96544_ - 16 - 46, 0xF5C542);
        Icons.wallet(g, this.f_96547_, progress.premium(), true, 16, this.f_96544_ - 16 - 34, 0xE58CFF);
    }

    // ------------------------------------------------------------------
    // Interaction
    // ------------------------------------------------------------------

    @Override
    public boolean m_6375_(final double mouseX, final double mouseY, final int button)
    {
        // Widgets get the click first, so buttons lying over the list win.
        if (super.m_6375_(mouseX, mouseY, button))
        {
            return true;
        }

        // A non-zero step means the bar was hit and tells how many rows to move.
        final int step = this.bar.clicked(mouseX, mouseY);
        if (step != 0)
        {
            scrollBy(step);
            return true;
        }
        if (clickSiteLink(mouseX, mouseY))
        {
            return true;
        }

        // One click shows the item on the avatar; the second asks about it. The price
        // is never a surprise, and trying is always free.
        if ((this.tab == Tab.WARDROBE || this.tab == Tab.SHOP)
                && clickList(mouseX, mouseY, this.tab == Tab.SHOP, button))
        {
            return true;
        }
        if (this.tab == Tab.PETS && clickPets(mouseX, mouseY, button))
        {
            return true;
        }

        // A press anywhere on the stage that nothing else took starts a drag to turn the model.
        if (stageWidth() > 0 && mouseX >= stageLeft() && mouseX <= stageLeft() + stageWidth())
        {
            this.dragging = true;
            this.lastDragX = mouseX;
            return true;
        }
        return false;
    }

    /** Asks to buy a pet, offering either currency it can be bought with. */
    private void askForPet(final PetType pet)
    {
        // Offers both currencies; the chosen one is passed to the callback, which sends the
        // purchase.
        final List<Component> detail = List.of(
                Component.m_237115_(pet.descriptionKey()),
                Component.m_237110_(pet.bonus().translationKey(), bonusText(pet)).m_130940_(ChatFormatting.AQUA));
        // The callback runs only if the player confirms the purchase.
        ConfirmScreen.purchaseEither(this, Component.m_237115_(pet.translationKey()), detail,
                ItemStack.f_41583_, Prices.of(pet.coinPrice()), Prices.of(pet.pearlPrice()),
                withPearls -> FCNetwork.toServer(new C2SBuyPet(pet.id(), withPearls, false)));
    }

    /** Asks to buy a pet with the currency already chosen. */
    private void askForPet(final PetType pet, final boolean pearls)
    {
        final List<Component> detail = List.of(
                Component.m_237115_(pet.descriptionKey()),
                Component.m_237110_(pet.bonus().translationKey(), bonusText(pet)).m_130940_(ChatFormatting.AQUA));
        ConfirmScreen.purchase(this, Component.m_237115_(pet.translationKey()), detail,
                ItemStack.f_41583_, pearls ? 0 : Prices.of(pet.coinPrice()),
                pearls ? Prices.of(pet.pearlPrice()) : 0,
                () -> FCNetwork.toServer(new C2SBuyPet(pet.id(), pearls, false)));
    }

    /** Asks to buy a cosmetic with the chosen currency. */
    private void askForCosmetic(final CosmeticDef def, final boolean pearls)
    {
        // The prompt shows the rarity and the description; the chosen currency's price alone is
        // passed.
        final List<Component> detail = List.of(
                Component.m_237115_(def.rarity().translationKey()),
                Component.m_237115_(def.descriptionKey()));
        ConfirmScreen.purchase(this, Component.m_237115_(def.translationKey()), detail,
                ItemStack.f_41583_, pearls ? 0 : Prices.of(def.coinPrice()),
                pearls ? Prices.of(def.premiumPrice()) : 0,
                () -> FCNetwork.toServer(new C2SBuyCosmetic(def.id(), pearls)));
    }

    /**
     * Shop: the first click pins the item, and a click on the pinned item asks about it, paying
     * with pearls only when there is no coin price. Wardrobe: a click wears the item, or takes it
     * off if already worn.
     */
    private boolean clickList(final double mouseX, final double mouseY, final boolean shop, final int button)
    {
        final CosmeticDef def = itemAt(mouseX, mouseY, shop);
        if (def != null)
        {
            if (shop)
            {
                if (def == this.pinned)
                {
                    askForCosmetic(def, Prices.of(def.coinPrice()) <= 0);
                }
                else
                {
                    this.pinned = def;
                    rebuild();
                }
            }
            else
            {
                // Toggle: clicking the worn item clears the slot, and clicking any other owned
                // item puts that one on.
                this.draft.wear(this.browsing, def.id().equals(this.draft.worn(this.browsing)) ? null : def.id());
                this.pinned = null;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(final double mouseX, final double mouseY, final int button,
                                final double dragX, final double dragY)
    {
        if (this.dragging)
        {
            // Dragging right lowers the spin: a 20-pixel drag subtracts 20 degrees.
            this.spin -= (float) (mouseX - this.lastDragX);
            this.lastDragX = mouseX;
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(final double mouseX, final double mouseY, final int button)
    {
        // Any release ends the drag, even one that began elsewhere.
        this.dragging = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    /** The wheel scrolls the list on the list tabs. */
    @Override
    public boolean m_6050_(final double mouseX, final double mouseY, final double delta)
    {
        if (scrollable())
        {
            // Only the sign is used, so each wheel notch moves one row; wheel up, a positive
            // delta, scrolls towards the top.
            scrollBy(-(int) Math.signum(delta));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private boolean scrollable()
    {
        return this.tab == Tab.WARDROBE || this.tab == Tab.SHOP || this.tab == Tab.PETS;
    }

    private void scrollBy(final int rows)
    {
        // The totals and visible rows must match what the render methods use, or the clamp would
        // allow a scroll they cannot show.
        final int total;
        final int visible;
        if (this.tab == Tab.PETS)
        {
            total = PETS.length;
            visible = petRowsThatFit();
        }
        else
        {
            total = visibleItems(this.tab == Tab.SHOP).size();
            final int top = 74 + (this.tab == Tab.SHOP ? 24 : 48) + 10;
            visible = Math.max(1, (this.f_96544_ - 52 - top) / ROW_H);
        }
        this.scroll = Layout.clampScroll(this.scroll + rows, total, visible);
    }


    /** How many pet rows fit, at the pitch the shelf is drawn with. */
    private int petRowsThatFit()
    {
        // Same top and pitch as renderPets, at least one row.
        return Math.max(1, (this.f_96544_ - 52 - petListTop()) / PET_ROW_H);
    }

    @Override
    public boolean m_7933_(final int keyCode, final int scanCode, final int modifiers)
    {
        // Left/Right spin the avatar (Shift for bigger steps), Up/Down and Page Up/Down
        // scroll the list, Home turns the avatar back to the front.
        return switch (keyCode)
        {
            // Shift makes a turn 45 degrees instead of 15.
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT -> { this.spin += Screen.m_96638_() ? 45.0F : 15.0F; yield true; }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT  -> { this.spin -= Screen.m_96638_() ? 45.0F : 15.0F; yield true; }
            // On the Body tab the list keys fall through to the default handling.
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN  -> { if (!scrollable()) { yield super.m_7933_(keyCode, scanCode, modifiers); } scrollBy(1); yield true; }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_UP    -> { if (!scrollable()) { yield super.m_7933_(keyCode, scanCode, modifiers); } scrollBy(-1); yield true; }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_DOWN -> { if (!scrollable()) { yield super.m_7933_(keyCode, scanCode, modifiers); } scrollBy(5); yield true; }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_UP   -> { if (!scrollable()) { yield super.m_7933_(keyCode, scanCode, modifiers); } scrollBy(-5); yield true; }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_HOME -> { this.spin = 180.0F; yield true; }
            default -> super.m_7933_(keyCode, scanCode, modifiers);
        };
    }

    /** Escape closes the screen, except during first-time setup. */
    @Override
    public boolean m_6913_()
    {
        // Cancel is also disabled during first-time setup, so saving is the only way out.
        return !this.firstTime;
    }

    public boolean m_7043_()
    {
        return false;
    }

    private void save()
    {
        // Marks the character created, and takes the pet from the live appearance so that saving
        // never undoes a change made on the shelf.
        this.draft.setCreated(true);
        this.draft.setPet(ClientAppearances.self().pet()); // pets are changed from the shelf, not saved here
        FCNetwork.toServer(new C2SAppearance(this.draft));
        // The local appearance is updated at once, and with a copy, so the screen's draft and the
        // stored appearance are not one object.
        ClientAppearances.put(this.f_96541_.f_91074_.m_20148_(), this.draft.copy());
        // First-time setup continues into the handbook.
        this.f_96541_.m_91152_(this.firstTime ? new HandbookScreen(true) : null);
    }

    @Override
    public void m_7379_()
    {
        // During first-time setup the close request is ignored; only Save leaves the screen.
        if (this.firstTime)
        {
            return;
        }
        this.f_96541_.m_91152_(null);
    }

    @Override
    public void m_86600_()
    {
        // Advances the background's animation each tick.
        OceanBackground.tick();
    }
}
