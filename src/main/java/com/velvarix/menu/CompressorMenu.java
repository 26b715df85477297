package com.velvarix.menu;

import com.velvarix.block.entity.OxygenCompressorBlockEntity;
import com.velvarix.registry.FCMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The oxygen compressor screen. Slot 0 is the tank being filled, slot 1 the
 * fuel; {@link #reserve()} reads the oxygen the machine holds.
 */
public class CompressorMenu extends FCMenu {
    /** Tank slot x; shared with the screen so they can never drift. */
    public static final int SLOT_X = 17;
    public static final int TANK_Y = 30;
    public static final int FUEL_Y = 54;
    /** Player inventory origin, aligned with the slots above. */
    public static final int INVENTORY_X = SLOT_X;
    public static final int INVENTORY_Y = 96;

    private final BlockPos pos;
    private final ContainerData data;

    public CompressorMenu(int id, Inventory inv, Container slots, ContainerData data, BlockPos pos) {
        super(FCMenus.COMPRESSOR.get(), id, inv);
        this.pos = pos;
        this.data = data;
        this.ownSlots = 2;
        m_38897_(new Slot(slots, 0, SLOT_X, TANK_Y) {
            @Override public boolean m_5857_(ItemStack stack) {
                return OxygenCompressorBlockEntity.acceptsTank(stack);
            }
            // The tank slot holds one item at a time.
            @Override public int m_6641_() { return 1; }
        });
        m_38897_(new Slot(slots, 1, SLOT_X, FUEL_Y) {
            @Override public boolean m_5857_(ItemStack stack) {
                return OxygenCompressorBlockEntity.acceptsFuel(stack);
            }
        });
        addPlayerInventory(inv, INVENTORY_X, INVENTORY_Y);
        // Registering the data slot lets the reserve value reach the client screen.
        m_38884_(data);
    }

    /** Client side — slot sync rides the inventory packet, the reserve the data slot. */
    public static CompressorMenu client(int id, Inventory inv, FriendlyByteBuf buf) {
        return new CompressorMenu(id, inv, new SimpleContainer(2), new SimpleContainerData(1),
                buf == null ? BlockPos.f_121853_ : buf.m_130135_());
    }

    public ItemStack tank() { return m_38853_(0).m_7993_(); }
    public ItemStack fuel() { return m_38853_(1).m_7993_(); }

    /**
     * The oxygen the machine holds for you: the stored reserve plus 30 for
     * each fuel item waiting in the fuel slot.
     */
    public int reserve() {
        // 2 fuel items over a stored 40 read as 100; waiting fuel counts as if already compressed.
        return data.m_6413_(0) + fuel().m_41613_() * 30;
    }

    @Override
    public boolean m_6875_(Player player) {
        return super.m_6875_(player)
                && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0
                && player.m_9236_().m_7702_(pos) instanceof OxygenCompressorBlockEntity;
    }
}
