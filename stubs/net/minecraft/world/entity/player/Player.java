// Stand-in for the host: net.minecraft.world.entity.player.Player, profile, inventory, abilities, food and experience.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public abstract class Player extends LivingEntity {
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    private final GameProfile gameProfile;
    private final Inventory inventory;
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    private final Abilities abilities = new Abilities();
    protected FoodData f_36097_ = new FoodData();
    private final ItemCooldowns cooldowns;
    private Component displayname;
    private int enchantmentSeed;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    /**
     * All seven parts start shown; in the host this mask lives in synced entity data and defaults
     * to 0.
     */
    private byte modelParts = 0x7F;

    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    /** fishing: the hook this player has out, or null */
    public net.minecraft.world.entity.projectile.FishingHook f_36083_;
    public int f_36078_;
    public int f_36079_;
    public float f_36080_;
    public float f_36099_, f_36100_;
    public double f_36102_, f_36103_, f_36104_, f_36105_, f_36106_, f_36075_;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        m_20084_(profile.getId() != null ? profile.getId() : java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + profile.getName()).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        this.inventory = new Inventory(this);
        this.f_36095_ = new InventoryMenu(inventory, level == null || !level.f_46443_, this);
        this.f_36096_ = this.f_36095_;
        this.cooldowns = m_7483_();
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, yRot, 0.0F);
    }

    protected ItemCooldowns m_7483_() { return new ItemCooldowns(); }

    // --- identity ---

    public GameProfile m_36316_() { return gameProfile; }

    @Override
    public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }

    @Override
    public String m_6302_() { return gameProfile.getName(); }

    /**
     * Returns the cached name alone; the host also wraps it in team formatting, Forge prefixes and
     * suffixes, and a hover and click event.
     */
    @Override
    public Component m_5446_() {
        if (displayname == null) displayname = formatName(this, m_7755_());
        return displayname;
    }

    public void refreshDisplayName() { this.displayname = formatName(this, m_7755_()); }

    public boolean m_36170_(PlayerModelPart part) { return (modelParts & part.m_36445_()) == part.m_36445_(); }

    @Override
    public HumanoidArm m_5737_() { return mainArm; }

    // --- parts ---

    public Inventory m_150109_() { return inventory; }

    public PlayerEnderChestContainer m_36327_() { return enderChestInventory; }

    public Abilities m_150110_() { return abilities; }

    public FoodData m_36324_() { return f_36097_; }

    public ItemCooldowns m_36335_() { return cooldowns; }

    public abstract boolean m_5833_();

    public abstract boolean m_7500_();

    public boolean m_36341_() { return m_6144_(); }

    public boolean m_150108_() { return false; }

    public boolean m_36391_(boolean ignoreHunger) { return abilities.f_35934_ || ignoreHunger || f_36097_.m_38721_(); }

    public boolean m_36325_() { return m_21223_() > 0.0F && m_21223_() < m_21233_(); }

    public void m_6885_() {}

    public void m_36399_(float exhaustion) {
        if (!abilities.f_35934_ && !m_9236_().f_46443_) f_36097_.m_38703_(exhaustion);
    }

    // --- equipment ---

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) return inventory.m_36056_();
        if (slot == EquipmentSlot.OFFHAND) return inventory.f_35976_.get(0);
        return slot.m_20743_() == EquipmentSlot.Type.ARMOR ? inventory.f_35975_.get(slot.m_20749_()) : ItemStack.f_41583_;
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        // Only stores the stack; the host also runs its equip handling with the replaced stack,
        // which can play the equip sound.
        if (slot == EquipmentSlot.MAINHAND) inventory.f_35974_.set(inventory.f_35977_, stack);
        else if (slot == EquipmentSlot.OFFHAND) inventory.f_35976_.set(0, stack);
        else if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) inventory.f_35975_.set(slot.m_20749_(), stack);
    }

    @Override
    public Iterable<ItemStack> m_6168_() { return inventory.f_35975_; }

    // --- dropping and attacking ---

    public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) {
        captureDropsList = new ArrayList<>();
        ItemEntity drop = m_7197_(stack, false, includeThrower);
        captureDropsList = null;
        if (drop == null) return null;
        ItemTossEvent event = new ItemTossEvent(drop, this);
        if (MinecraftForge.EVENT_BUS.post(event)) return null;
        if (!m_9236_().f_46443_) m_9236_().m_7967_(event.getEntity());
        return event.getEntity();
    }

    public ItemEntity m_7197_(ItemStack stack, boolean dropAround, boolean includeThrower) {
        if (stack.m_41619_()) return null;
        ItemEntity drop = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        drop.m_32010_(40);
        if (includeThrower) drop.m_32052_(m_20148_());
        if (dropAround) {
            float f = f_19796_.m_188501_() * 0.5F, g = f_19796_.m_188501_() * ((float) Math.PI * 2F);
            drop.m_20334_(-Mth.m_14031_(g) * f, 0.2, Mth.m_14089_(g) * f);
        } else {
            // The host adds a small random jitter to this aimed throw; this stub throws exactly
            // along the look direction.
            float pitch = m_146909_() * ((float) Math.PI / 180F), yaw = m_146908_() * ((float) Math.PI / 180F);
            drop.m_20334_(-Mth.m_14031_(yaw) * Mth.m_14089_(pitch) * 0.3, -Mth.m_14031_(pitch) * 0.3 + 0.1,
                    Mth.m_14089_(yaw) * Mth.m_14089_(pitch) * 0.3);
        }
        if (captureDropsList != null) captureDropsList.add(drop);
        else if (!m_9236_().f_46443_) m_9236_().m_7967_(drop);
        return drop;
    }

    /**
     * Deals the flat attack damage attribute with a fixed 0.4 knockback; the host also scales by
     * attack cooldown and adds enchantment damage, critical hits, sweeps and sprint knockback.
     */
    public void m_5706_(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        if (!target.m_6097_()) return;
        float damage = (float) m_21133_(Attributes.f_22281_);
        if (damage <= 0.0F) return;
        if (target.m_6469_(m_269291_().m_269075_(this), damage)) {
            if (target instanceof LivingEntity le) {
                float rad = m_146908_() * ((float) Math.PI / 180F);
                le.m_147240_(0.4, Mth.m_14031_(rad), -Mth.m_14089_(rad));
            }
            m_21335_(target);
            m_36399_(0.1F);
        }
    }

    public void m_6915_() { this.f_36096_ = this.f_36095_; }

    public void m_5661_(Component message, boolean overlay) {}

    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void m_36246_(Stat<?> stat) { m_36222_(stat, 1); }

    public void m_36222_(Stat<?> stat, int amount) {}

    // --- experience ---

    public void m_6756_(int amount) {
        // The host first posts a Forge XP change event that can cancel or alter the amount, and
        // adds the amount to the score; this stub does neither.
        this.f_36080_ += (float) amount / m_36323_();
        this.f_36079_ = Mth.m_14045_(f_36079_ + amount, 0, Integer.MAX_VALUE);
        while (f_36080_ < 0.0F) {
            float f = f_36080_ * m_36323_();
            if (f_36078_ > 0) {
                m_6749_(-1);
                f_36080_ = 1.0F + f / m_36323_();
            } else {
                m_6749_(-1);
                f_36080_ = 0.0F;
            }
        }
        while (f_36080_ >= 1.0F) {
            f_36080_ = (f_36080_ - 1.0F) * m_36323_();
            m_6749_(1);
            f_36080_ /= m_36323_();
        }
    }

    public void m_6749_(int levels) {
        // The host also posts a Forge level change event and plays the level-up sound on every
        // fifth level.
        this.f_36078_ += levels;
        if (f_36078_ < 0) {
            f_36078_ = 0;
            f_36080_ = 0.0F;
            f_36079_ = 0;
        }
    }

    public int m_36323_() {
        if (f_36078_ >= 30) return 112 + (f_36078_ - 30) * 9;
        return f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2;
    }

    // --- eating ---

    @Override
    public ItemStack m_5584_(Level level, ItemStack stack) {
        // The host also plays a burp sound and awards a stat here.
        FoodProperties food = stack.m_41720_().m_41473_();
        if (food != null) f_36097_.m_38707_(food.m_38744_(), food.m_38745_());
        return super.m_5584_(level, stack);
    }

    // --- ticking, damage, death ---

    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        if (!m_21224_() && !m_5803_()) m_20124_(m_6144_() && !m_150110_().f_35935_ ? Pose.CROUCHING : Pose.STANDING);
        super.m_8119_();
        if (!m_9236_().f_46443_ && f_36096_ != null && f_36096_ != f_36095_ && !f_36096_.m_6875_(this)) {
            m_6915_();
            this.f_36096_ = this.f_36095_;
        }
        this.f_36102_ = this.f_36105_;
        this.f_36103_ = this.f_36106_;
        this.f_36104_ = this.f_36075_;
        // The host snaps a cloak coordinate to the position when it lags by more than 10 blocks;
        // this stub always eases by a quarter.
        this.f_36105_ += (m_20185_() - f_36105_) * 0.25;
        this.f_36106_ += (m_20186_() - f_36106_) * 0.25;
        this.f_36075_ += (m_20189_() - f_36075_) * 0.25;
        cooldowns.m_41518_();
        if (!m_9236_().f_46443_) {
            f_36097_.m_38710_(this);
            m_36246_(Stats.f_12988_.m_12902_(Stats.f_144255_));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    @Override
    public void m_8107_() {
        this.f_36099_ = this.f_36100_;
        super.m_8107_();
        float bob = m_20096_() && !m_21224_() ? (float) Math.min(0.1, m_20184_().m_165924_()) : 0.0F;
        this.f_36100_ += (bob - f_36100_) * 0.4F;
        if (!m_9236_().f_46443_ && m_6084_() && !m_5833_()) {
            for (Entity e : m_9236_().m_6249_(this, m_20191_().m_82377_(1.0, 0.5, 1.0), x -> !x.m_213877_())) e.m_6123_(this);
        }
    }

    public InteractionResult m_36157_(Entity entity, InteractionHand hand) {
        // The host opens a menu-providing entity for a spectator, and tries the held item on a
        // living entity when the entity's own interaction does not consume the click.
        if (m_5833_()) return InteractionResult.PASS;
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(this, hand, entity);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        return entity.m_6096_(this, hand);
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        if (super.m_6673_(source)) return true;
        return abilities.f_35934_ && !source.inTag("bypasses_invulnerability");
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The host also scales difficulty-dependent damage, down to none on peaceful; this stub
        // passes the amount on unchanged.
        if (m_6673_(source) || m_21224_()) return false;
        return super.m_6469_(source, amount);
    }

    /** Each armour piece wears by a quarter of the hit, at least 1; fire spares fire-resistant pieces. */
    @Override
    protected void m_6472_(DamageSource source, float amount) {
        if (amount <= 0.0F) return;
        int wear = (int) Math.max(1.0F, amount / 4.0F);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack piece = m_6844_(slot);
            if (slot.m_20743_() != EquipmentSlot.Type.ARMOR || !(piece.m_41720_() instanceof ArmorItem)) continue;
            if (source.inTag("is_fire") && piece.m_41720_().m_41475_()) continue;
            piece.m_41622_(wear, this, p -> p.m_21166_(slot));
        }
    }

    @Override
    protected void m_5907_() {
        super.m_5907_();
        // Drops everything regardless of the keepInventory game rule, and skips the host's removal
        // of curse of vanishing items.
        inventory.m_36071_();
    }

    @Override
    protected int m_8088_() { return 0; }

    // --- saving ---

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128350_("XpP", f_36080_);
        tag.m_128405_("XpLevel", f_36078_);
        tag.m_128405_("XpTotal", f_36079_);
        tag.m_128405_("XpSeed", enchantmentSeed);
        f_36097_.m_38719_(tag);
        abilities.m_35945_(tag);
        tag.m_128365_("EnderItems", enderChestInventory.m_7927_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The host always resets the UUID from the profile, computing the offline one when the id
        // is null; this stub keeps the loaded UUID then.
        m_20084_(gameProfile.getId() != null ? gameProfile.getId() : m_20148_());
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        this.f_36080_ = tag.m_128457_("XpP");
        this.f_36078_ = tag.m_128451_("XpLevel");
        this.f_36079_ = tag.m_128451_("XpTotal");
        this.enchantmentSeed = tag.m_128451_("XpSeed");
        f_36097_.m_38715_(tag);
        abilities.m_35950_(tag);
        if (tag.m_128425_("EnderItems", 9)) enderChestInventory.m_7797_(tag.m_128437_("EnderItems", 10));
    }

    /** Forge's display-name hook (PlayerEvent.NameFormat). */
    private static Component formatName(Player player, Component name) {
        PlayerEvent.NameFormat event = new PlayerEvent.NameFormat(player, name);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getDisplayname();
    }
}
