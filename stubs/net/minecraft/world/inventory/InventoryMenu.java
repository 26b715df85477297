// Stand-in for the host: the player's own inventory menu (2x2 grid, armour, inventory, offhand).
package net.minecraft.world.inventory;

import com.mojang.datafixers.util.Pair;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation f_39692_ = new ResourceLocation("textures/atlas/blocks.png");
    public static final ResourceLocation f_39693_ = new ResourceLocation("item/empty_armor_slot_helmet");
    public static final ResourceLocation f_39694_ = new ResourceLocation("item/empty_armor_slot_chestplate");
    public static final ResourceLocation f_39695_ = new ResourceLocation("item/empty_armor_slot_leggings");
    public static final ResourceLocation f_39696_ = new ResourceLocation("item/empty_armor_slot_boots");
    public static final ResourceLocation f_39697_ = new ResourceLocation("item/empty_armor_slot_shield");
    static final ResourceLocation[] f_39698_ = {f_39696_, f_39695_, f_39694_, f_39693_};
    private static final EquipmentSlot[] f_39699_ = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private final SimpleContainer craftSlots = new SimpleContainer(4);
    private final SimpleContainer resultSlots = new SimpleContainer(1);
    public final boolean f_39703_;
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.f_39703_ = active;
        this.owner = owner;
        // Unlike the game, where this is a ResultSlot that holds the recipe result of the 2x2
        // grid, nothing in this class ever fills this slot from the grid, so it stays empty unless
        // set directly.
        m_38897_(new Slot(resultSlots, 0, 154, 28) {
            @Override public boolean m_5857_(ItemStack stack) { return false; }
        });
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 2; c++) m_38897_(new Slot(craftSlots, c + r * 2, 98 + c * 18, 18 + r * 18));
        }
        for (int k = 0; k < 4; k++) {
            EquipmentSlot equipment = f_39699_[k];
            // This armour slot does not override mayPickup, so an item with Curse of Binding can
            // be taken out here, unlike the game, which refuses that outside creative mode.
            m_38897_(new Slot(inventory, 39 - k, 8, 8 + k * 18) {
                @Override public int m_6641_() { return 1; }

                @Override
                public boolean m_5857_(ItemStack stack) {
                    return stack.m_41720_() instanceof Equipable e && e.m_40402_() == equipment;
                }

                @Override
                public Pair<ResourceLocation, ResourceLocation> m_7543_() {
                    return Pair.of(f_39692_, f_39698_[equipment.m_20749_()]);
                }
            });
        }
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) m_38897_(new Slot(inventory, c + (r + 1) * 9, 8 + c * 18, 84 + r * 18));
        }
        for (int c = 0; c < 9; c++) m_38897_(new Slot(inventory, c, 8 + c * 18, 142));
        m_38897_(new Slot(inventory, 40, 77, 62) {
            @Override
            public Pair<ResourceLocation, ResourceLocation> m_7543_() { return Pair.of(f_39692_, f_39697_); }
        });
    }

    @Override
    public boolean m_6875_(Player player) { return true; }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        resultSlots.m_6211_();
        if (!player.m_9236_().m_5776_()) m_150411_(player, craftSlots);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack result = ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (slot.m_6657_()) {
            ItemStack stack = slot.m_7993_();
            result = stack.m_41777_();
            EquipmentSlot equipment = stack.m_41720_() instanceof Equipable e ? e.m_40402_() : EquipmentSlot.MAINHAND;
            // The game also runs the item's crafted hook here and, after onTake, drops what is
            // left of the result stack; this stub only moves the stack.
            if (index == 0) {
                if (!m_38903_(stack, 9, 45, true)) return ItemStack.f_41583_;
            } else if (index >= 1 && index < 5) {
                if (!m_38903_(stack, 9, 45, false)) return ItemStack.f_41583_;
            } else if (index >= 5 && index < 9) {
                if (!m_38903_(stack, 9, 45, false)) return ItemStack.f_41583_;
            } else if (equipment.m_20743_() == EquipmentSlot.Type.ARMOR && !f_38839_.get(8 - equipment.m_20749_()).m_6657_()) {
                int i = 8 - equipment.m_20749_();
                if (!m_38903_(stack, i, i + 1, false)) return ItemStack.f_41583_;
            } else if (equipment == EquipmentSlot.OFFHAND && !f_38839_.get(45).m_6657_()) {
                if (!m_38903_(stack, 45, 46, false)) return ItemStack.f_41583_;
            } else if (index >= 9 && index < 36) {
                if (!m_38903_(stack, 36, 45, false)) return ItemStack.f_41583_;
            } else if (index >= 36 && index < 45) {
                if (!m_38903_(stack, 9, 36, false)) return ItemStack.f_41583_;
            } else if (!m_38903_(stack, 9, 45, false)) {
                return ItemStack.f_41583_;
            }
            if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
            else slot.m_6654_();
            if (stack.m_41613_() == result.m_41613_()) return ItemStack.f_41583_;
            slot.m_142406_(player, stack);
        }
        return result;
    }
}
