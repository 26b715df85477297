// Stand-in for the host: a stack of an item with its count, damage and NBT tag.
package net.minecraft.world.item;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;

public final class ItemStack extends CapabilityProvider<ItemStack> {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);

    private int count;
    private int popTime;
    private final Item item;
    private CompoundTag tag;
    private CompoundTag capNBT;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) { this(item, count, null); }

    public ItemStack(ItemLike item, int count, CompoundTag capNBT) {
        super(ItemStack.class, true);
        this.capNBT = capNBT;
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
        if (this.item != null && this.item.isDamageable(this)) m_41721_(m_41773_());
        forgeInit();
    }

    private ItemStack(CompoundTag saved) {
        super(ItemStack.class, true);
        this.capNBT = saved.m_128441_("ForgeCaps") ? saved.m_128469_("ForgeCaps") : null;
        Item read = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(saved.m_128461_("id")));
        this.item = read;
        this.count = saved.m_128445_("Count");
        if (saved.m_128425_("tag", 10)) {
            this.tag = saved.m_128469_("tag").m_6426_();
        }
        // Unlike the real class, loading neither re-sets the damage value of a damageable item nor
        // lets the item verify the loaded tag.
        forgeInit();
    }

    private void forgeInit() {
        if (item != null && item != Items.f_41852_) {
            gatherCapabilities();
            if (capNBT != null) deserializeCaps(capNBT);
        }
    }

    /** of */
    public static ItemStack m_41712_(CompoundTag saved) {
        try {
            ItemStack stack = new ItemStack(saved);
            return stack.item == null ? f_41583_ : stack;
        } catch (RuntimeException e) {
            return f_41583_;
        }
    }

    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }

    public boolean m_150930_(Item other) { return m_41720_() == other; }

    public int m_41613_() { return m_41619_() ? 0 : count; }

    public void m_41764_(int count) { this.count = count; }

    public void m_41769_(int amount) { m_41764_(count + amount); }

    public void m_41774_(int amount) { m_41769_(-amount); }

    public ItemStack m_41620_(int amount) {
        int take = Math.min(amount, m_41613_());
        ItemStack part = m_41777_();
        part.m_41764_(take);
        m_41774_(take);
        return part;
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(m_41720_(), count, serializeCaps());
        copy.popTime = popTime;
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    public ItemStack m_255036_(int count) {
        ItemStack copy = m_41777_();
        if (!copy.m_41619_()) copy.m_41764_(count);
        return copy;
    }

    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        out.m_128359_("id", key == null ? "minecraft:air" : key.toString());
        out.m_128344_("Count", (byte) count);
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        CompoundTag caps = serializeCaps();
        if (caps != null && !caps.m_128456_()) out.m_128365_("ForgeCaps", caps);
        return out;
    }

    // ---- stacking ----
    public int m_41741_() { return m_41720_().getMaxStackSize(this); }

    public boolean m_41753_() { return m_41741_() > 1 && (!m_41763_() || !m_41768_()); }

    public static boolean m_41656_(ItemStack a, ItemStack b) { return a.m_150930_(b.m_41720_()); }

    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return a.m_150930_(b.m_41720_()) && (a.m_41619_() && b.m_41619_() || Objects.equals(a.tag, b.tag) && a.capsMatch(b));
    }

    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }

    private boolean capsMatch(ItemStack other) {
        return Objects.equals(serializeCaps(), other.serializeCaps());
    }

    // ---- damage ----
    public boolean m_41763_() {
        if (m_41619_() || m_41720_().getMaxDamage(this) <= 0) return false;
        return tag == null || !tag.m_128471_("Unbreakable");
    }

    public boolean m_41768_() { return m_41763_() && m_41773_() > 0; }

    public int m_41773_() { return m_41720_().getDamage(this); }

    public void m_41721_(int damage) { m_41720_().setDamage(this, damage); }

    public int m_41776_() { return m_41720_().getMaxDamage(this); }

    /** hurt: true when the stack broke */
    public boolean m_220157_(int amount, RandomSource random, ServerPlayer player) {
        if (!m_41763_()) return false;
        if (amount > 0) {
            int unbreaking = EnchantmentHelper.m_44843_(net.minecraft.world.item.enchantment.Enchantments.f_44986_, this);
            int kept = 0;
            for (int i = 0; unbreaking > 0 && i < amount; i++) {
                // Each point is kept with chance unbreaking/(unbreaking+1), e.g. 2/3 at level 2;
                // the real check first makes armour take the point outright 60% of the time.
                if (random.m_188503_(unbreaking + 1) > 0) kept++;
            }
            amount -= kept;
            if (amount <= 0) return false;
        }
        // The player argument is ignored here; the real method fires the durability-changed
        // criterion for it.
        int damage = m_41773_() + amount;
        m_41721_(damage);
        return damage >= m_41776_();
    }

    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBroken) {
        if (entity.m_9236_().m_5776_() || !m_41763_()) return;
        if (entity instanceof Player p && p.m_150110_().f_35937_) return;
        amount = m_41720_().damageItem(this, amount, entity, onBroken);
        if (m_220157_(amount, entity.m_217043_(), entity instanceof ServerPlayer sp ? sp : null)) {
            onBroken.accept(entity);
            // The real method also awards the player the broken-item stat here.
            m_41774_(1);
            m_41721_(0);
        }
    }

    // ---- tag ----
    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); }

    public CompoundTag m_41783_() { return tag; }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void m_41751_(CompoundTag tag) {
        this.tag = tag;
        if (m_41720_().isDamageable(this)) m_41721_(m_41773_());
    }

    public CompoundTag m_41698_(String key) {
        if (tag != null && tag.m_128425_(key, 10)) return tag.m_128469_(key);
        CompoundTag child = new CompoundTag();
        m_41700_(key, child);
        return child;
    }

    public CompoundTag m_41737_(String key) {
        return tag != null && tag.m_128425_(key, 10) ? tag.m_128469_(key) : null;
    }

    public void m_41749_(String key) {
        if (tag != null && tag.m_128441_(key)) {
            tag.m_128473_(key);
            if (tag.m_128456_()) tag = null;
        }
    }

    public void m_41700_(String key, Tag value) { m_41784_().m_128365_(key, value); }

    // ---- names ----
    public Component m_41786_() {
        CompoundTag display = m_41737_("display");
        if (display != null && display.m_128425_("Name", 8)) {
            try {
                MutableComponent name = Component.Serializer.m_130701_(display.m_128461_("Name"));
                if (name != null) return name;
            } catch (RuntimeException e) {
                // The real method also drops the name when parsing gives null, not only on an
                // exception.
                display.m_128473_("Name");
            }
        }
        return m_41720_().m_7626_(this);
    }

    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41698_("display");
        if (name != null) display.m_128359_("Name", Component.Serializer.m_130703_(name));
        else display.m_128473_("Name");
        return this;
    }

    public boolean m_41788_() {
        CompoundTag display = m_41737_("display");
        return display != null && display.m_128425_("Name", 8);
    }

    /**
     * Builds only the name, the item's own lines, enchantments and durability; the real list also
     * has lore, attribute modifiers, the item id and other advanced lines, hide-flag handling and
     * Forge's tooltip event.
     */
    public List<Component> m_41651_(Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        MutableComponent name = Component.m_237119_().m_7220_(m_41786_()).m_130940_(m_41791_().f_43022_);
        if (m_41788_()) name.m_130940_(ChatFormatting.ITALIC);
        lines.add(name);
        m_41720_().m_7373_(this, player == null ? null : player.m_9236_(), lines, flag);
        if (m_41793_()) {
            for (Map.Entry<Enchantment, Integer> e : EnchantmentHelper.m_44831_(this).entrySet()) {
                lines.add(e.getKey().m_44700_(e.getValue()));
            }
        }
        if (m_41768_() && flag.m_7050_()) {
            lines.add(Component.m_237110_("item.durability", m_41776_() - m_41773_(), m_41776_()));
        }
        return lines;
    }

    public Optional<TooltipComponent> m_150921_() { return m_41720_().m_142422_(this); }

    // ---- enchantments ----
    public ListTag m_41785_() { return tag != null ? tag.m_128437_("Enchantments", 10) : new ListTag(); }

    public boolean m_41793_() {
        return tag != null && tag.m_128425_("Enchantments", 9) && !tag.m_128437_("Enchantments", 10).isEmpty();
    }

    public boolean m_41792_() {
        return m_41720_().isEnchantable(this) && !m_41793_();
    }

    public void m_41663_(Enchantment enchantment, int level) {
        m_41784_();
        if (!tag.m_128425_("Enchantments", 9)) tag.m_128365_("Enchantments", new ListTag());
        ListTag list = tag.m_128437_("Enchantments", 10);
        list.add(EnchantmentHelper.m_182443_(EnchantmentHelper.m_182432_(enchantment), (byte) level));
    }

    public Map<Enchantment, Integer> getAllEnchantments() { return EnchantmentHelper.m_44831_(this); }

    public boolean canApplyAtEnchantingTable(Enchantment enchantment) {
        return m_41720_().canApplyAtEnchantingTable(this, enchantment);
    }

    public boolean m_41790_() { return m_41720_().m_5812_(this); }

    public Rarity m_41791_() { return m_41720_().m_41460_(this); }

    public boolean m_41614_() { return m_41720_().m_41472_(); }

    // ---- attributes ----
    public void m_41643_(Attribute attribute, AttributeModifier modifier, EquipmentSlot slot) {
        m_41784_();
        if (!tag.m_128425_("AttributeModifiers", 9)) tag.m_128365_("AttributeModifiers", new ListTag());
        ListTag list = tag.m_128437_("AttributeModifiers", 10);
        CompoundTag entry = modifier.m_22219_();
        entry.m_128359_("AttributeName", String.valueOf(BuiltInRegistries.f_256951_.m_7981_(attribute)));
        if (slot != null) entry.m_128359_("Slot", slot.m_20751_());
        list.add(entry);
    }

    /**
     * The real method passes the result, tag-based or not, through Forge's attribute-modifier
     * event; this stub returns it unchanged.
     */
    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) {
        if (tag != null && tag.m_128425_("AttributeModifiers", 9)) {
            Multimap<Attribute, AttributeModifier> map = HashMultimap.create();
            ListTag list = tag.m_128437_("AttributeModifiers", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                if (entry.m_128425_("Slot", 8) && !entry.m_128461_("Slot").equals(slot.m_20751_())) continue;
                Attribute attribute = BuiltInRegistries.f_256951_.m_7745_(ResourceLocation.m_135820_(entry.m_128461_("AttributeName")));
                AttributeModifier modifier = AttributeModifier.m_22212_(entry);
                // The real check also needs the most significant bits to be non-zero.
                if (attribute != null && modifier != null && modifier.m_22209_().getLeastSignificantBits() != 0L) {
                    map.put(attribute, modifier);
                }
            }
            return map;
        }
        return m_41720_().getAttributeModifiers(slot, this);
    }

    // ---- use, delegated to the item ----
    /**
     * useOn. On the server, as Forge does: the blocks the use sets are captured, then the place event
     * is posted for them (the multi-place event for more than one); a cancel puts them back and the
     * item with them.
     */
    public InteractionResult m_41661_(UseOnContext context) {
        Level level = context.m_43725_();
        if (level.m_5776_()) return m_41720_().m_6225_(context);
        int size = m_41613_();
        CompoundTag nbt = tag == null ? null : tag.m_6426_();
        // Forge skips capturing for bucket items and, unlike here, posts the place event with the
        // stack reset to its pre-use count and tag, restoring the used state only if not
        // cancelled.
        level.captureBlockSnapshots = true;
        InteractionResult ret = m_41720_().m_6225_(context);
        level.captureBlockSnapshots = false;
        List<BlockSnapshot> snapshots = new ArrayList<>(level.capturedBlockSnapshots);
        level.capturedBlockSnapshots.clear();
        if (!ret.m_19077_() || snapshots.isEmpty()) return ret;
        Player player = context.m_43723_();
        boolean cancelled = snapshots.size() > 1
                ? ForgeEventFactory.onMultiBlockPlace(player, snapshots, context.m_43719_())
                : ForgeEventFactory.onBlockPlace(player, snapshots.get(0), context.m_43719_());
        if (cancelled) {
            m_41764_(size);
            m_41751_(nbt);
            // The real code sets the level's restoringBlockSnapshots flag around this loop.
            for (int i = snapshots.size() - 1; i >= 0; i--) snapshots.get(i).restore(true, false);
            return InteractionResult.FAIL;
        }
        for (BlockSnapshot snap : snapshots) {
            level.markAndNotifyBlock(snap.getPos(), level.m_8055_(snap.getPos()), snap.getFlag(), 512);
        }
        // The real code also awards the item-used stat to the player here.
        return ret;
    }

    public InteractionResultHolder<ItemStack> m_41682_(Level level, Player player, InteractionHand hand) {
        return m_41720_().m_7203_(level, player, hand);
    }

    public ItemStack m_41671_(Level level, LivingEntity user) { return m_41720_().m_5922_(this, level, user); }

    @Override
    public String toString() { return m_41613_() + " " + m_41720_(); }
}
