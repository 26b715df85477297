package com.velvarix.block.entity;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.data.VelvaRixData;
import com.velvarix.economy.BoostType;
import com.velvarix.economy.Boosts;
import com.velvarix.fish.Category;
import com.velvarix.fish.FishRoller;
import com.velvarix.fish.FishStack;
import com.velvarix.fishing.Groundbait;
import com.velvarix.island.IslandDecor;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.registry.FCBlockEntities;
import com.velvarix.saga.IsleTasks;
import com.velvarix.server.db.Stats;
import com.velvarix.skills.SkillStat;
import com.velvarix.skills.Skills;
import com.velvarix.weather.Season;
import com.velvarix.weather.WeatherType;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;

/**
 * A trap that fishes on its own. While it sits in water it soaks, and each time the soak fills
 * it rolls a catch for its owner and places it into {@link #contents}, until it is full.
 */


public class TrapBlockEntity extends BlockEntity {

    /** What a trap brings up: categories, patience, and how many it holds before it must be emptied. */
    public enum Kind {
        /**
         * Each constant gives the categories it takes, the ticks of soak per haul at normal speed,
         * and the slots it fills; a capacity above every other widens the shared contents handler.
         */
        CRAB_POT(EnumSet.of(Category.CRUSTACEAN, Category.JUNK), 1_800, 3),
        SHRIMP_NET(EnumSet.of(Category.SHRIMP, Category.JUNK), 1_100, 4),
        DREDGE_NET(EnumSet.of(Category.MOLLUSC, Category.CRUSTACEAN, Category.JUNK), 2_400, 2);

        private final Set<Category> takes;
        private final int soakTicks;
        private final int capacity;

        Kind(Set<Category> takes, int soakTicks, int capacity) {
            this.takes = takes;
            this.soakTicks = soakTicks;
            this.capacity = capacity;
        }

        public boolean takes(Category category) { return takes.contains(category); }

        public int soakTicks() { return soakTicks; }

        public int capacity() { return capacity; }

        /** {@code block.velvarix.crab_pot} and so on. */
        public String translationKey() {
            // Locale.ROOT keeps the key stable on systems whose default locale lowercases letters
            // differently.
            return "block.velvarix." + name().toLowerCase(Locale.ROOT);
        }

        /** The widest any trap can be; the contents handler is sized to this. */
        public static int maxCapacity() {
            // With the capacities shown this is 4, from SHRIMP_NET; starting at 0 means an enum
            // with no constants would size the handler to nothing.
            int max = 0;
            for (Kind kind : values()) max = Math.max(max, kind.capacity);
            return max;
        }
    }

    private Kind kind = Kind.CRAB_POT;
    @Nullable private UUID owner;
    /** Ticks of good soak banked toward the next haul. */
    private int soak;

    /** Enough slots for the widest trap; each kind only ever fills its own {@link Kind#capacity}. */
    private final ItemStackHandler contents = new ItemStackHandler(Kind.maxCapacity()) {
        @Override
        protected void onContentsChanged(int slot) { m_6596_(); }
    };

    public TrapBlockEntity(BlockPos pos, BlockState state) {
        super(FCBlockEntities.TRAP.get(), pos, state);
    }

    /** Sets the trap's kind and owner. */
    public void configure(Kind kind, @Nullable UUID owner) {
        this.kind = kind;
        this.owner = owner;
        m_6596_();
    }

    public Kind kind() { return kind; }

    @Nullable
    public UUID owner() { return owner; }

    public ItemStackHandler contents() { return contents; }

    /** How many of the trap's own slots are full. */
    public int filled() {
        int count = 0;
        // Only the kind's own slots count, so a CRAB_POT is full at 3 even though the handler has
        // 4 slots.
        for (int i = 0; i < kind.capacity(); i++) {
            if (!contents.getStackInSlot(i).m_41619_()) {
                count++;
            }
        }
        return count;
    }

    public boolean isFull() { return filled() >= kind.capacity(); }

    /** Soak progress toward the next haul, 0..1. For the screen. */
    public float soakProgress() { return Math.min(1, (float) soak / kind.soakTicks()); }

    /** The server soaks and hauls; nothing happens on the client. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, TrapBlockEntity trap) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        if (trap.isFull()) {
            return; // hauled its limit; waiting on its owner to empty it
        }
        // No water, no soak.
        if (level.m_6425_(pos).m_76178_()) {
            // Leaving water throws away banked soak, so progress only builds over an unbroken wet
            // stretch.
            trap.soak = 0;
            return;
        }
        // A groundbait spot at the trap speeds the soak by the inverse of its bite factor.
        Groundbait.Spot spot = Groundbait.get(serverLevel).at(serverLevel, pos);
        // A spot with a bite factor of 0.5 gives a patience of 2, doubling the soak rate.
        float patience = spot == null ? 1f : 1f / Groundbait.biteFactor(spot);
        // The owner's boosts, island decor and skills speed it further.
        if (trap.owner != null) {
            // The three bonuses add together and then multiply: with no spot and bonuses of 0.25,
            // 0.1 and 0.15, patience is 1.5.
            patience *= 1f + Boosts.bonus(trap.owner, BoostType.TRAP_SPEED)
                    + IslandDecor.bonus(serverLevel.m_7654_(), trap.owner, IslandDecor.Bonus.TRAP)
                    + Skills.total(trap.owner, SkillStat.TRAP);
        }
        // Rounding makes 1.5 gain 2 ticks a tick, and the floor of 1 means a small or negative
        // multiplier still soaks at least one tick.
        trap.soak += Math.max(1, Math.round(patience));
        // A CRAB_POT at a gain of 2 reaches 1,800 after 900 ticks.
        if (trap.soak < trap.kind.soakTicks()) {
            return;
        }
        // Soak resets before the haul is tried, so a haul that gives up for an offline owner, no
        // location or no roll still spends the full soak.
        trap.soak = 0;
        trap.haul(serverLevel, pos, spot);
    }

    /** One bite: the shared roll, filtered to what this trap fishes, landed in the next slot. */
    private void haul(ServerLevel level, BlockPos pos, @Nullable Groundbait.Spot spot) {
        if (owner == null) {
            return; // no species rolls for an unowned trap
        }
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(owner);
        if (player == null) {
            return; // the owner is offline; no haul this time
        }
        FishingLocation location = resolveLocation(level, pos, player);
        if (location == null) {
            return;
        }
        PlayerProgress progress = FCCapabilities.get(player);
        // The last argument, -12, is passed to the roller as is.
        FishRoller.Modifiers mods = FishRoller.Modifiers.ofNet(
                Groundbait.luck(spot), Groundbait.sizeBias(spot), -12);
        // Weather and season enter the roll too.
        FishRoller.Roll roll = FishRoller.roll(location, progress, mods, kind::takes,
                level.f_46441_, WeatherType.of(level), Season.of(level));
        if (roll == null) {
            return;
        }
        ItemStack caught = FishStack.create(roll.species(), roll.weight(),
                roll.quality(), roll.value(), player.m_36316_().getName(), location.id());
        // serverTick only hauls when not full, so a free slot always exists here and the loop
        // never drops the catch.
        for (int slot = 0; slot < kind.capacity(); slot++) {
            if (contents.getStackInSlot(slot).m_41619_()) {
                contents.setStackInSlot(slot, caught);
                break;
            }
        }
        // Counted only once a catch has landed; early returns above count nothing.
        Stats.increment(player, Stats.Key.NETS_HAULED);
        // The isle's deed counts only in the ocean dimension.
        if (level.m_46472_().equals(LocationManager.OCEAN)) {
            IsleTasks.onDeed(player, location, "trap");
        }
        m_6596_();
        // Sends the new contents to clients watching the block, which read them through
        // getUpdateTag.
        level.m_7260_(pos, m_58900_(), m_58900_(), Block.UPDATE_ALL);
    }

    /** The location the trap is fishing: where it sits if that's unlocked, else the starter location. */
    @Nullable
    private static FishingLocation resolveLocation(ServerLevel level, BlockPos pos, ServerPlayer owner) {
        // An island trap always fishes the starter location.
        if (level.m_46472_().equals(LocationManager.ISLANDS)) {
            // Returns null when no starter location is defined, and haul then does nothing.
            return VelvaRixData.starterLocation().orElse(null);
        }
        FishingLocation here = LocationManager.locationAt(level, pos);
        PlayerProgress progress = FCCapabilities.get(owner);
        // A location the owner has not unlocked falls back to the starter location, the same as
        // having no location here.
        if (here != null && progress.hasUnlocked(here.id())) {
            return here;
        }
        return VelvaRixData.starterLocation().orElse(null);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128359_("Kind", kind.name());
        tag.m_128405_("Soak", soak);
        tag.m_128365_("Contents", contents.serializeNBT());
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        try {
            kind = Kind.valueOf(tag.m_128461_("Kind"));
        } catch (IllegalArgumentException unknown) {
            // valueOf throws on an empty string too, so a tag with no Kind loads as a crab pot.
            kind = Kind.CRAB_POT; // unknown kind; never lose the trap over it
        }
        soak = tag.m_128451_("Soak");
        // Copied so that widening Size below does not change the caller's tag.
        CompoundTag stored = tag.m_128469_("Contents").m_6426_();
        // A saved handler smaller than the current maximum is widened before loading.
        if (stored.m_128451_("Size") < Kind.maxCapacity()) {
            // Without this, a handler saved when the widest kind was smaller would load at that
            // smaller size and the kind's higher slots would not exist.
            stored.m_128405_("Size", Kind.maxCapacity());
        }
        contents.deserializeNBT(stored);
        owner = tag.m_128441_("Owner") ? tag.m_128342_("Owner") : null;
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        // The client gets the full saved state, contents and owner included, so the screen can
        // show them.
        m_183515_(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /** Empties all slots into the player's inventory. Returns stacks handed over. */
    public int collect(ServerPlayer player) {
        int taken = 0;
        // Walks every handler slot, not just the kind's capacity, so stacks left past the capacity
        // are handed over too.
        for (int slot = 0; slot < contents.getSlots(); slot++) {
            ItemStack stack = contents.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                // The copy is handed over before the slot is cleared, so the player gets a
                // separate stack from the one that was in the trap.
                ItemHandlerHelper.giveItemToPlayer(player, stack.m_41777_());
                contents.setStackInSlot(slot, ItemStack.f_41583_);
                taken++;
            }
        }
        if (taken > 0) {
            m_6596_();
        }
        return taken;
    }
}
