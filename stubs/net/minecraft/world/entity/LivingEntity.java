// Stand-in for the host: net.minecraft.world.entity.LivingEntity, health, attributes, effects, equipment, damage and death.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingUseTotemEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final EnumMap<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    private float lastHurt;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private ItemStack useItem = ItemStack.f_41583_;
    private int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private float speed;
    private boolean fallFlying;
    private boolean autoSpinAttack;
    private boolean sleeping;
    protected ArrayList<ItemEntity> captureDropsList;

    public float f_20883_, f_20884_, f_20885_, f_20886_;
    public int f_20916_, f_20917_;
    public int f_20919_;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();
    public boolean f_20911_;
    public int f_20913_;
    public InteractionHand f_20912_;
    public float f_20920_, f_20921_;
    protected boolean f_20899_;
    public float f_20900_, f_20901_, f_20902_;
    protected boolean f_20890_;
    protected Player f_20888_;
    protected int f_20889_;
    protected int f_20891_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.m_22297_(type));
        this.health = m_21233_();
        for (EquipmentSlot slot : EquipmentSlot.values()) equipment.put(slot, ItemStack.f_41583_);
        this.f_20885_ = this.f_20883_ = m_146908_();
    }

    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_).m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_)
                .m_22266_(ForgeMod.SWIM_SPEED.get());
    }

    /**
     * Empty here, whereas the game's LivingEntity registers its synced entity data in this method;
     * this stub keeps health in a plain field instead.
     */
    @Override
    protected void m_8097_() {}

    // --- health ---

    public float m_21223_() { return health; }

    public void m_21153_(float health) { this.health = Mth.m_14036_(health, 0.0F, m_21233_()); }

    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }

    public boolean m_21224_() { return health <= 0.0F; }

    @Override
    public boolean m_6084_() { return !m_213877_() && health > 0.0F; }

    public void m_5634_(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        amount = event.getAmount();
        if (amount <= 0.0F) return;
        if (health > 0.0F) m_21153_(health + amount);
    }

    public float m_6103_() { return absorptionAmount; }

    public void m_7911_(float amount) { this.absorptionAmount = Math.max(0.0F, amount); }

    public int m_21230_() { return Mth.m_14107_(m_21133_(Attributes.f_22284_)); }

    // --- attributes ---

    public AttributeInstance m_21051_(Attribute attribute) { return attributes.m_22146_(attribute); }

    public double m_21133_(Attribute attribute) { return attributes.m_22181_(attribute); }

    public float m_6113_() { return speed; }

    public void m_7910_(float speed) { this.speed = speed; }

    // --- effects ---

    public boolean m_7292_(MobEffectInstance effect) { return m_147207_(effect, null); }

    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        if (!m_7301_(effect)) return false;
        MobEffectInstance old = activeEffects.get(effect.m_19544_());
        if (old == null) {
            activeEffects.put(effect.m_19544_(), effect);
            effect.m_19544_().m_6385_(this, attributes, effect.m_19564_());
            return true;
        }
        if (old.m_19558_(effect)) {
            old.m_19544_().m_6386_(this, attributes, old.m_19564_());
            old.m_19544_().m_6385_(this, attributes, old.m_19564_());
            return true;
        }
        return false;
    }

    /**
     * Always true here; the game refuses regeneration and poison for undead mobs and lets a Forge
     * event decide.
     */
    public boolean m_7301_(MobEffectInstance effect) { return true; }

    public boolean m_21023_(MobEffect effect) { return activeEffects.containsKey(effect); }

    public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); }

    public Collection<MobEffectInstance> m_21220_() { return activeEffects.values(); }

    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) return false;
        effect.m_6386_(this, attributes, removed.m_19564_());
        return true;
    }

    public boolean m_21219_() {
        if (activeEffects.isEmpty()) return false;
        for (MobEffect e : new ArrayList<>(activeEffects.keySet())) m_21195_(e);
        return true;
    }

    protected void m_21217_() {
        List<MobEffect> ended = new ArrayList<>();
        for (MobEffectInstance inst : new ArrayList<>(activeEffects.values())) {
            if (!inst.m_19552_(this, () -> {})) ended.add(inst.m_19544_());
        }
        for (MobEffect e : ended) m_21195_(e);
    }

    // --- equipment and hands ---

    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.get(slot); }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack); }

    /** As the game does each tick: item attribute modifiers follow what is worn and held; changes post the Forge event. */
    private void collectEquipmentChanges() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack old = lastEquipment.getOrDefault(slot, ItemStack.f_41583_);
            ItemStack now = m_6844_(slot);
            if (ItemStack.m_41728_(old, now)) continue;
            MinecraftForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, old, now));
            if (!old.m_41619_()) attributes.m_22161_(old.m_41638_(slot));
            if (!now.m_41619_()) attributes.m_22178_(now.m_41638_(slot));
            lastEquipment.put(slot, now.m_41777_());
        }
    }

    public Iterable<ItemStack> m_6168_() {
        return List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS), m_6844_(EquipmentSlot.CHEST), m_6844_(EquipmentSlot.HEAD));
    }

    public Iterable<ItemStack> m_6167_() { return List.of(m_21205_(), m_21206_()); }

    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? m_6844_(EquipmentSlot.MAINHAND) : m_6844_(EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }

    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }

    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    public void m_21190_(InteractionHand hand) {}

    public void m_21166_(EquipmentSlot slot) {}

    public void m_21011_(InteractionHand hand, boolean update) { m_6674_(hand); }

    public void m_6674_(InteractionHand hand) {
        if (!f_20911_ || f_20913_ >= 3 || f_20913_ < 0) {
            f_20913_ = -1;
            f_20911_ = true;
            f_20912_ = hand;
        }
    }

    public float m_21324_(float partial) {
        float d = f_20921_ - f_20920_;
        if (d < 0.0F) d++;
        return f_20920_ + d * partial;
    }

    // --- using items ---

    public boolean m_6117_() { return !useItem.m_41619_(); }

    public ItemStack m_21211_() { return useItem; }

    public int m_21252_() { return m_6117_() ? useItem.m_41720_().m_8105_(useItem) - useItemRemaining : 0; }

    public InteractionHand m_7655_() { return usedHand; }

    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        LivingEntityUseItemEvent.Start event = new LivingEntityUseItemEvent.Start(this, stack, stack.m_41720_().m_8105_(stack));
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        this.useItem = stack;
        this.useItemRemaining = event.getDuration();
        this.usedHand = hand;
    }

    public void m_21253_() {
        if (!useItem.m_41619_()) useItem.m_41720_().m_5551_(useItem, m_9236_(), this, useItemRemaining);
        m_5810_();
    }

    public void m_5810_() {
        this.useItem = ItemStack.f_41583_;
        this.useItemRemaining = 0;
    }

    protected void m_21329_() {
        if (useItem.m_41619_()) return;
        ItemStack copy = useItem.m_41777_();
        ItemStack result = useItem.m_41720_().m_5922_(useItem, m_9236_(), this);
        LivingEntityUseItemEvent.Finish event = new LivingEntityUseItemEvent.Finish(this, copy, useItemRemaining, result);
        MinecraftForge.EVENT_BUS.post(event);
        m_21008_(usedHand, event.getResultStack());
        m_5810_();
    }

    private void updateUsingItem() {
        if (!m_6117_()) return;
        if (!ItemStack.m_41656_(m_21120_(usedHand), useItem)) { m_5810_(); return; }
        if (--useItemRemaining <= 0 && !m_9236_().f_46443_) m_21329_();
    }

    /** Eating: effects of the food; Player adds the food to its hunger. */
    public ItemStack m_5584_(Level level, ItemStack stack) {
        if (stack.m_41720_().m_41473_() != null) {
            for (var pair : stack.m_41720_().m_41473_().m_38749_()) {
                if (!level.f_46443_ && pair.getFirst() != null && level.f_46441_.m_188501_() < pair.getSecond()) {
                    m_7292_(new MobEffectInstance(pair.getFirst()));
                }
            }
            stack.m_41774_(1);
        }
        return stack;
    }

    public boolean m_21209_() { return autoSpinAttack; }

    public boolean m_21255_() { return fallFlying; }

    public boolean m_5803_() { return sleeping; }

    public boolean m_6147_() { return false; }

    /**
     * Always false here; the game's LivingEntity returns true for undead mobs.
     */
    public boolean m_6040_() { return false; }

    public boolean m_6126_() { return false; }

    // --- combat ---

    public LivingEntity m_21188_() { return lastHurtByMob; }

    public int m_21213_() { return lastHurtByMobTimestamp; }

    public void m_6703_(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = f_19797_;
    }

    public LivingEntity m_21214_() { return lastHurtMob; }

    public int m_21215_() { return lastHurtMobTimestamp; }

    public void m_21335_(Entity target) {
        if (target instanceof LivingEntity le) this.lastHurtMob = le;
        this.lastHurtMobTimestamp = f_19797_;
    }

    public LivingEntity m_21232_() {
        if (f_20888_ != null) return f_20888_;
        return lastHurtByMob;
    }

    public boolean m_6779_(LivingEntity target) {
        return !(target instanceof Player p && (p.m_7500_() || p.m_5833_())) && target.m_6084_();
    }

    public boolean m_142582_(Entity entity) {
        if (entity.m_9236_() != m_9236_()) return false;
        Vec3 from = new Vec3(m_20185_(), m_20188_(), m_20189_());
        Vec3 to = new Vec3(entity.m_20185_(), entity.m_20188_(), entity.m_20189_());
        if (to.m_82554_(from) > 128.0) return false;
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .m_6662_() == HitResult.Type.MISS;
    }

    public boolean m_7327_(Entity target) {
        m_21335_(target);
        return false;
    }

    public void m_147240_(double strength, double x, double z) {
        strength *= 1.0 - m_21133_(Attributes.f_22278_);
        if (strength <= 0.0) return;
        this.f_19812_ = true;
        Vec3 motion = m_20184_();
        Vec3 push = new Vec3(x, 0.0, z).m_82541_().m_82490_(strength);
        m_20334_(motion.f_82479_ / 2.0 - push.f_82479_, m_20096_() ? Math.min(0.4, motion.f_82480_ / 2.0 + strength) : motion.f_82480_,
                motion.f_82481_ / 2.0 - push.f_82481_);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (m_6673_(source)) return false;
        if (m_9236_().f_46443_) return false;
        if (m_21224_()) return false;
        if (source.inTag("is_fire") && m_21023_(MobEffects.f_19607_)) return false;
        boolean blocked = false;
        if (amount > 0.0F && isDamageSourceBlocked(source)) {
            ShieldBlockEvent block = new ShieldBlockEvent(this, source, amount);
            if (!MinecraftForge.EVENT_BUS.post(block)) {
                amount -= block.getBlockedDamage();
                blocked = true;
            }
        }
        this.f_267362_.m_267771_(1.5F);
        boolean hard = true;
        if (f_19802_ > 10.0F) {
            if (amount <= lastHurt) return false;
            m_6475_(source, amount - lastHurt);
            this.lastHurt = amount;
            hard = false;
        } else {
            this.lastHurt = amount;
            this.f_19802_ = 20;
            m_6475_(source, amount);
            this.f_20917_ = 10;
            this.f_20916_ = 10;
        }
        Entity attacker = source.m_7639_();
        if (attacker != null) {
            if (attacker instanceof LivingEntity le) m_6703_(le);
            if (attacker instanceof Player p) {
                this.f_20889_ = 100;
                this.f_20888_ = p;
            }
        }
        if (hard) {
            this.f_19864_ = true;
            Entity direct = source.m_7640_();
            if (direct != null && !source.inTag("no_knockback")) {
                double dx = direct.m_20185_() - m_20185_(), dz = direct.m_20189_() - m_20189_();
                // When the source is almost straight above, this stub skips knockback; the game
                // picks a small random direction so the knockback still happens.
                if (dx * dx + dz * dz > 1.0E-4) m_147240_(0.4, dx, dz);
            }
        }
        if (m_21224_()) {
            if (!checkTotemDeathProtection(source)) m_6667_(source);
        }
        return !blocked || amount > 0.0F;
    }

    /** A shield held up for 5 ticks takes what a shield can block from in front of it. */
    private boolean isDamageSourceBlocked(DamageSource source) {
        // Only the blocking animation and the 5-tick check apply here; the game also lets arrows
        // with piercing pass a raised shield.
        if (source.inTag("bypasses_shield") || !m_6117_() || useItem.m_41720_().m_6164_(useItem) != UseAnim.BLOCK || m_21252_() < 5) return false;
        Vec3 from = source.m_7270_();
        if (from == null) return false;
        Vec3 to = m_20182_().m_82546_(from).m_82541_();
        return new Vec3(to.f_82479_, 0.0, to.f_82481_).m_82526_(m_20252_(1.0F)) < 0.0;
    }

    private boolean checkTotemDeathProtection(DamageSource source) {
        if (source.inTag("bypasses_invulnerability")) return false;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = m_21120_(hand);
            if (!stack.m_150930_(Items.f_42747_)) continue;
            if (MinecraftForge.EVENT_BUS.post(new LivingUseTotemEvent(this, source, stack, hand))) continue;
            stack.m_41774_(1);
            m_21153_(1.0F);
            m_21219_();
            m_7292_(new MobEffectInstance(MobEffects.f_19605_, 900, 1));
            m_7292_(new MobEffectInstance(MobEffects.f_19617_, 100, 1));
            m_7292_(new MobEffectInstance(MobEffects.f_19607_, 800, 0));
            return true;
        }
        return false;
    }

    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return;
        amount = hurt.getAmount();
        if (amount <= 0.0F) return;
        amount = m_21161_(source, amount);
        amount = m_6515_(source, amount);
        float afterAbsorb = Math.max(amount - absorptionAmount, 0.0F);
        m_7911_(absorptionAmount - (amount - afterAbsorb));
        LivingDamageEvent damage = new LivingDamageEvent(this, source, afterAbsorb);
        if (MinecraftForge.EVENT_BUS.post(damage)) return;
        afterAbsorb = damage.getAmount();
        if (afterAbsorb != 0.0F) m_21153_(m_21223_() - afterAbsorb);
    }

    protected float m_21161_(DamageSource source, float amount) {
        if (source.inTag("bypasses_armor")) return amount;
        m_6472_(source, amount);
        float armor = m_21230_();
        float toughness = (float) m_21133_(Attributes.f_22285_);
        float f = 2.0F + toughness / 4.0F;
        float g = Mth.m_14036_(armor - amount / f, armor * 0.2F, 20.0F);
        return amount * (1.0F - g / 25.0F);
    }

    /** Only a player's armour wears. */
    protected void m_6472_(DamageSource source, float amount) {}

    /**
     * Only the resistance effect lowers damage here; the game also applies enchantment protection
     * from worn items and skips each step for sources that bypass effects or enchantments.
     */
    protected float m_6515_(DamageSource source, float amount) {
        MobEffectInstance resistance = m_21124_(MobEffects.f_19606_);
        if (resistance != null && !source.inTag("bypasses_resistance")) {
            int k = (resistance.m_19564_() + 1) * 5;
            amount = Math.max(amount * (25 - k) / 25.0F, 0.0F);
        }
        return amount;
    }

    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || f_20890_) return;
        Entity killer = source.m_7639_();
        this.f_20890_ = true;
        if (!m_9236_().f_46443_) {
            if (killer instanceof LivingEntity le) le.m_21335_(this);
            m_6668_(source);
        }
        m_20124_(Pose.DYING);
    }

    protected void m_6668_(DamageSource source) {
        captureDropsList = new ArrayList<>();
        boolean recentlyHit = f_20889_ > 0;
        // Looting is always 0 here and no loot table or experience is dropped; the game works out
        // looting through Forge and also drops loot-table items.
        m_7472_(source, 0, recentlyHit);
        m_5907_();
        ArrayList<ItemEntity> drops = captureDropsList;
        captureDropsList = null;
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, 0, recentlyHit))) {
            for (ItemEntity drop : drops) m_9236_().m_7967_(drop);
        }
    }

    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {}

    protected void m_5907_() {}

    @Override
    public ItemEntity m_5552_(ItemStack stack, float yOffset) {
        if (stack.m_41619_() || m_9236_().f_46443_) return null;
        ItemEntity drop = new ItemEntity(m_9236_(), m_20185_(), m_20186_() + yOffset, m_20189_(), stack);
        drop.m_32060_();
        if (captureDropsList != null) {
            captureDropsList.add(drop);
            return drop;
        }
        m_9236_().m_7967_(drop);
        return drop;
    }

    protected void m_6153_() {
        ++this.f_20919_;
        if (f_20919_ >= 20 && !m_9236_().m_5776_() && !m_213877_()) {
            m_142687_(RemovalReason.KILLED);
        }
    }

    @Override
    public void m_6074_() { m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE); }

    @Override
    protected void m_6088_() { m_6469_(m_269291_().m_269341_(), 4.0F); }

    /**
     * Null here; the game returns its generic hurt sound.
     */
    protected SoundEvent m_7975_(DamageSource source) { return null; }

    /**
     * Null here; the game returns its generic death sound.
     */
    protected SoundEvent m_5592_() { return null; }

    protected float m_6121_() { return 1.0F; }

    public float m_6100_() { return (f_19796_.m_188501_() - f_19796_.m_188501_()) * 0.2F + 1.0F; }

    // --- rotation ---

    @Override
    public void m_5616_(float rot) { this.f_20885_ = rot; }

    @Override
    public void m_5618_(float rot) { this.f_20883_ = rot; }

    // --- ticking and moving ---

    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        if (!m_9236_().f_46443_) collectEquipmentChanges();
        updateUsingItem();
        this.f_20920_ = this.f_20921_;
        if (f_20911_) {
            if (++f_20913_ >= 6) { f_20913_ = 0; f_20911_ = false; }
        } else {
            f_20913_ = 0;
        }
        this.f_20921_ = f_20913_ / 6.0F;
        m_8107_();
        this.f_20884_ = this.f_20883_;
        this.f_20886_ = this.f_20885_;
    }

    @Override
    public void m_6075_() {
        this.f_20884_ = this.f_20883_;
        this.f_20886_ = this.f_20885_;
        super.m_6075_();
        if (m_6084_() && !m_6040_() && m_5842_() && !m_21023_(MobEffects.f_19608_)) {
            m_20301_(m_20146_() - 1);
            if (m_20146_() <= -20) {
                m_20301_(0);
                m_6469_(m_269291_().m_269063_(), 2.0F);
            }
        } else if (m_20146_() < m_6062_()) {
            m_20301_(Math.min(m_20146_() + 4, m_6062_()));
        }
        if (f_20916_ > 0) f_20916_--;
        if (f_20889_ > 0) f_20889_--;
        else f_20888_ = null;
        if (lastHurtByMob != null && (!lastHurtByMob.m_6084_() || f_19797_ - lastHurtByMobTimestamp > 100)) lastHurtByMob = null;
        if (m_21224_() && m_9236_() != null) m_6153_();
        m_21217_();
    }

    public void m_8107_() {
        if (f_20891_ > 0) f_20891_--;
        if (m_21224_()) {
            this.f_20899_ = false;
            this.f_20900_ = this.f_20902_ = 0.0F;
        } else if (m_6107_()) {
            this.f_20899_ = false;
            this.f_20900_ = this.f_20902_ = 0.0F;
        } else if (!m_9236_().f_46443_) {
            m_6140_();
        }
        if (f_20899_) {
            if (m_20069_()) m_20256_(m_20184_().m_82520_(0.0, 0.04, 0.0));
            else if (m_20096_()) m_6135_();
        }
        m_7023_(new Vec3(f_20900_, f_20901_, f_20902_));
        this.f_267362_.m_267566_(m_20184_().m_165924_() > 1.0E-3 ? 1.0F : 0.0F, 0.4F);
    }

    protected boolean m_6107_() { return m_21224_(); }

    protected void m_6140_() {}

    protected void m_6135_() {
        Vec3 v = m_20184_();
        // A fixed 0.42 here; the game scales the jump by the jump factor of the block below, the
        // jump boost effect and a forward push while sprinting.
        m_20334_(v.f_82479_, 0.42, v.f_82481_);
        this.f_19812_ = true;
    }

    public void m_6862_(boolean jumping) { this.f_20899_ = jumping; }

    public void m_21564_(float zza) { this.f_20902_ = zza; }

    public void m_7023_(Vec3 input) {
        double gravity = m_20068_() ? 0.0 : 0.08;
        if (m_20069_()) {
            m_19920_(0.02F + m_6113_() * 0.5F, input);
            m_6478_(MoverType.SELF, m_20184_());
            Vec3 v = m_20184_().m_82490_(0.8);
            m_20334_(v.f_82479_, v.f_82480_ - gravity / 16.0, v.f_82481_);
        } else {
            // Friction is fixed here; the game reads it from the block below (0.546 is the usual
            // block friction 0.6 times 0.91) and handles lava, elytra flight and slow falling
            // apart from this.
            float friction = m_20096_() ? 0.546F : 0.91F;
            float moveSpeed = m_20096_() ? m_6113_() * (0.21600002F / (friction * friction * friction)) : 0.02F;
            m_19920_(moveSpeed, input);
            m_6478_(MoverType.SELF, m_20184_());
            Vec3 v = m_20184_();
            m_20334_(v.f_82479_ * friction, (v.f_82480_ - gravity) * 0.98, v.f_82481_ * friction);
        }
    }

    public void m_19920_(float amount, Vec3 input) {
        double len = input.m_82556_();
        if (len < 1.0E-7) return;
        Vec3 in = (len > 1.0 ? input.m_82541_() : input).m_82490_(amount);
        float s = Mth.m_14031_(m_146908_() * ((float) Math.PI / 180F)), c = Mth.m_14089_(m_146908_() * ((float) Math.PI / 180F));
        m_20256_(m_20184_().m_82520_(in.f_82479_ * c - in.f_82481_ * s, in.f_82480_, in.f_82481_ * c + in.f_82479_ * s));
    }

    // --- saving ---

    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", m_21223_());
        tag.m_128376_("HurtTime", (short) f_20916_);
        tag.m_128376_("DeathTime", (short) f_20919_);
        tag.m_128350_("AbsorptionAmount", absorptionAmount);
        tag.m_128365_("Attributes", attributes.m_22180_());
        if (!activeEffects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance e : activeEffects.values()) list.add(e.m_19555_(new CompoundTag()));
            tag.m_128365_("ActiveEffects", list);
        }
    }

    /** Worn and held items as Mob and ArmorStand save them. */
    protected void saveEquipment(CompoundTag tag) {
        ListTag armor = new ListTag(), hands = new ListTag();
        for (ItemStack s : m_6168_()) armor.add(s.m_41739_(new CompoundTag()));
        for (ItemStack s : m_6167_()) hands.add(s.m_41739_(new CompoundTag()));
        tag.m_128365_("ArmorItems", armor);
        tag.m_128365_("HandItems", hands);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        m_7911_(tag.m_128457_("AbsorptionAmount"));
        if (tag.m_128425_("Attributes", 9)) attributes.m_22168_(tag.m_128437_("Attributes", 10));
        if (tag.m_128425_("ActiveEffects", 9)) {
            ListTag list = tag.m_128437_("ActiveEffects", 10);
            for (int i = 0; i < list.size(); i++) {
                MobEffectInstance e = MobEffectInstance.m_19560_(list.m_128728_(i));
                if (e != null) m_7292_(e);
            }
        }
        if (tag.m_128425_("Health", 99)) m_21153_(tag.m_128457_("Health"));
        this.f_20916_ = tag.m_128448_("HurtTime");
        this.f_20919_ = tag.m_128448_("DeathTime");
    }

    protected void loadEquipment(CompoundTag tag) {
        if (tag.m_128425_("ArmorItems", 9)) {
            ListTag list = tag.m_128437_("ArmorItems", 10);
            EquipmentSlot[] slots = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
            for (int i = 0; i < Math.min(4, list.size()); i++) equipment.put(slots[i], ItemStack.m_41712_(list.m_128728_(i)));
        }
        if (tag.m_128425_("HandItems", 9)) {
            ListTag list = tag.m_128437_("HandItems", 10);
            if (list.size() > 0) equipment.put(EquipmentSlot.MAINHAND, ItemStack.m_41712_(list.m_128728_(0)));
            if (list.size() > 1) equipment.put(EquipmentSlot.OFFHAND, ItemStack.m_41712_(list.m_128728_(1)));
        }
    }
}
