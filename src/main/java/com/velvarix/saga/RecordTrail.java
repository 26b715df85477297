package com.velvarix.saga;

import com.velvarix.VelvaRix;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.data.VelvaRixData;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.Shards;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Books and clues are plain item displays paired with interaction entities, told apart only by
 * their scoreboard tags; every handler below goes by those tags.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class RecordTrail {

    /**
     * Kind tags: every entity spawned here carries exactly one of BOOK or CLUE plus one
     * KEY-prefixed tag.
     */
    static final String BOOK = "velvarix_record_book";
    static final String CLUE = "velvarix_record_clue";
    /**
     * Prefix of the per-entity tag; the rest is "zone#index" for a book or "zone@n>i" for a clue,
     * and onInteract, keyOf and pickUp all rely on it.
     */
    private static final String KEY = "velvarix_record:";

    /** Items shown for clues, chosen by clue number; paired by index with {@link #CLUE_KINDS}. */
    private static final Item[] CLUE_ITEMS = { Items.f_42401_, Items.f_42402_, Items.f_42500_, Items.f_42516_ };
    /**
     * Must stay as long as CLUE_ITEMS, since both are indexed by n modulo their own length and the
     * shown item should match the kind named in chat.
     */
    private static final String[] CLUE_KINDS = { "rope", "feather", "bone", "note" };

    /** Persistent player list of the clue keys already read. */
    private static final String READ_CLUES = "velvarix_clues_read";

    /**
     * Static holder; never instantiated.
     */
    private RecordTrail() { }

    // ---- books: one Interaction pickup + an item display lying flat -----------------

    static void keepBook(ServerLevel level, FishingLocation f, int index, BlockPos spot) {
        // Only plant into loaded terrain.
        if (!level.m_46749_(spot)) return;
        // The tag ends in "#index", so books of one location differ only by index and book()
        // splits it at the last '#'.
        String tag = KEY + f.id().m_135815_() + "#" + index;
        // Clears the block at the surface spot itself, before settling, so it can't hold up the
        // book.
        if (level.m_8055_(spot).m_60713_(Blocks.f_50087_)) {
            level.m_7471_(spot, false);
        }
        // A deterministic little turn per spot so rows of books don't all face the same way.
        float yaw = (index * 67 + Shards.basePath(f.id().m_135815_()).length() * 13) % 360;
        // Must match the position glow and bookPos expect; laidAt is the shared rule so both sides
        // agree on where a book lies.
        BlockPos laid = laidAt(level, spot);
        // A replaceable block without fluid on the spot is cleared to air.
        BlockState under = level.m_8055_(laid);
        // Only a non-air, replaceable, fluid-free block is removed with update flags 3, so water
        // and solid blocks are never touched.
        if (!under.m_60795_() && under.m_247087_() && under.m_60819_().m_76178_()) {
            level.m_7731_(laid, Blocks.f_50016_.m_49966_(), 3);
        }
        // Strays are cleared first, so only an entity on the spot counts as present below.
        clearMisplaced(level, laid, tag);
        // Checked after clearMisplaced, so a book already lying within 3 blocks is left as is and
        // planting again spawns no duplicate.
        if (falsePresence(level, laid, tag)) return;
        // Item scale 0.55 with a 0.7-wide pickup pad; clues use 0.45 and 0.6.
        spawn(level, laid, new ItemStack(Items.f_42615_), yaw, 0.55f, BOOK, tag, 0.7f);
    }

    /**
     * Where a book for {@code surface} is laid: the settled spot, or {@code surface} itself when it
     * isn't loaded or nothing settles.
     */
    static BlockPos laidAt(ServerLevel level, BlockPos surface) {
        // An unloaded spot is returned as given, so the book's position stays stable until its
        // chunk loads.
        if (!level.m_46749_(surface)) return surface;
        BlockPos settled = settle(level, surface);
        return settled == null ? surface : settled;
    }

    /**
     * Makes the book at index {@code next} glow and stops the others from glowing.
     */
    static void glow(ServerLevel level, FishingLocation f, int next, List<BlockPos> books) {
        // Matches the tag keepBook gives the book at each list index, so index i here must be the
        // same index used at planting.
        String prefix = KEY + f.id().m_135815_() + "#";
        for (int i = 0; i < books.size(); i++) {
            BlockPos b = books.get(i);
            if (!level.m_46749_(b)) continue;                  // unloaded books are left alone
            String tag = prefix + i;
            boolean wanted = i == next;
            // The 12-block search covers a book that settled away from its surface spot, since
            // settle may move it up to 8 blocks sideways.
            for (Entity hit : level.m_6443_(Entity.class,
                    new AABB(b).m_82400_(12.0), e -> e instanceof Display.ItemDisplay && e.m_19880_().contains(tag))) {
                // Writes only on change, to avoid resending entity data every call.
                if (hit.m_146886_() != wanted) hit.m_146915_(wanted);
            }
        }
    }

    // ---- clues: markers on the path from the anchor through each book ------------------------

    static void keepClues(ServerLevel level, FishingLocation f, List<BlockPos> books) {
        // With no books there is no path to mark.
        if (books.isEmpty()) return;
        BlockPos from = f.anchor();
        // n numbers clues across the whole trail and is part of each tag, so the same layout
        // always yields the same tags and keepClues can run again without duplicates.
        int n = 0;
        for (int i = 0; i < books.size(); i++) {
            BlockPos to = books.get(i);
            // The first span gets three markers, every later one two.
            float[] marks = i == 0 ? new float[] { 0.18f, 0.5f, 0.8f } : new float[] { 0.35f, 0.7f };
            for (float t : marks) {
                int x = Math.round(from.m_123341_() + (to.m_123341_() - from.m_123341_()) * t);
                int z = Math.round(from.m_123343_() + (to.m_123343_() - from.m_123343_()) * t);
                BlockPos col = new BlockPos(x, 0, z);
                // Skipping without counting would shift every later number and re-tag, then
                // duplicate, clues already placed.
                if (!level.m_46749_(col)) { n++; continue; }   // an unloaded column still uses up its number
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // Tag "zone@n>i": n picks the clue kind, i is the book this span leads to; clue()
                // parses both back.
                String tag = KEY + f.id().m_135815_() + "@" + n + ">" + i;
                BlockPos settled = settle(level, new BlockPos(x, y, z));
                if (settled != null) clearMisplaced(level, settled, tag);  // same self-correction as books
                if (settled != null && !falsePresence(level, settled, tag)) {
                    int kind = n % CLUE_ITEMS.length;
                    spawn(level, settled, new ItemStack(CLUE_ITEMS[kind]), n * 53 % 360, 0.45f, CLUE, tag, 0.6f);
                }
                n++;
            }
            // Each span starts where the last book lies, chaining anchor → book 0 → book 1 and so
            // on.
            from = to;
        }
    }

    /** The nearest dry spot: straight down first, then rings up to 8 blocks out whose top lies within
     *  6 blocks of height. null when there is none. */
    static BlockPos settle(ServerLevel level, BlockPos at) {
        // Straight down wins, so a spot over dry ground never drifts sideways.
        BlockPos down = down(level, at);
        if (down != null) return down;
        for (int r = 1; r <= 8; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps only the ring's edge cells, so each radius checks its outline once,
                    // nearest rings first.
                    if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
                    int x = at.m_123341_() + dx, z = at.m_123343_() + dz;
                    if (!level.m_46749_(new BlockPos(x, 0, z))) continue;
                    BlockPos top = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
                    // Within 6 blocks of the height of the original spot, so the search never
                    // jumps onto a far cliff or pit.
                    if (Math.abs(top.m_123342_() - at.m_123342_()) <= 6 && dry(level, top)) return top;
                }
            }
        }
        return null;
    }

    /** Scans up to 12 blocks down for a dry spot; gives up as soon as it meets fluid. */
    private static BlockPos down(ServerLevel level, BlockPos at) {
        for (int k = 0; k <= 12; k++) {
            BlockPos q = at.m_6625_(k);
            // Stops at the first fluid rather than going below water to the bed.
            if (!level.m_6425_(q).m_76178_()) return null;   // fluid: no spot here
            if (dry(level, q)) return q;
        }
        return null;
    }

    /** No fluid at the spot or below it, nothing to collide with at the spot, something solid below. */
    private static boolean dry(ServerLevel level, BlockPos p) {
        // Spot and the block under it free of fluid, spot passable, block below with a collision
        // shape.
        return level.m_6425_(p).m_76178_()
                && level.m_6425_(p.m_7495_()).m_76178_()
                && level.m_8055_(p).m_60812_(level, p).m_83281_()
                && !level.m_8055_(p.m_7495_()).m_60812_(level, p.m_7495_()).m_83281_();
    }

    /** Discards entities with this tag that stand more than a block away from the spot. */
    private static void clearMisplaced(ServerLevel level, BlockPos spot, String tagPrefix) {
        for (Entity e : level.m_6443_(Entity.class, new AABB(spot).m_82400_(10.0),
                x -> x.m_19880_().contains(tagPrefix))) {
            // Squared distance against 1.0, so only entities more than one block from the spot's
            // centre are discarded.
            if (e.m_20182_().m_82531_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5) > 1.0) {
                e.m_146870_();
            }
        }
    }

    /**
     * True when an entity with this tag is already within 3 blocks of the spot.
     */
    private static boolean falsePresence(ServerLevel level, BlockPos spot, String tag) {
        // Any entity with the exact tag counts, whether the display or its interaction pad.
        return !level.m_6443_(Entity.class, new AABB(spot).m_82400_(3.0),
                e -> e.m_19880_().contains(tag)).isEmpty();
    }

    /** Spawns an item display and an interaction on the spot, both tagged with {@code kind} and
     *  {@code tag}. Nothing is spawned if either entity can't be created. */
    private static void spawn(ServerLevel level, BlockPos at, ItemStack stack,
            float yaw, float scale, String kind, String tag, float tapeSize) {
        // Both entities are created before either is added, so a failure never leaves half a pair
        // in the world.
        Display.ItemDisplay d = EntityType.f_268643_.m_20615_(level);
        Interaction hit = EntityType.f_271243_.m_20615_(level);
        if (d == null || hit == null) return;
        // Lifted 0.03 above the block so the flat item doesn't sink into the surface.
        d.m_7678_(at.m_123341_() + 0.5, at.m_123342_() + 0.03, at.m_123343_() + 0.5, 0, 0);
        CompoundTag nbt = d.m_20240_(new CompoundTag());
        nbt.m_128365_("item", stack.m_41739_(new CompoundTag()));
        nbt.m_128359_("item_display", "fixed");
        nbt.m_128365_("transformation", lying(yaw, scale));
        nbt.m_128350_("shadow_radius", 0f);
        // The display is set up through its saved NBT, then loaded back onto the entity.
        d.m_20258_(nbt);
        d.m_20049_(kind);
        d.m_20049_(tag);
        level.m_7967_(d);
        hit.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
        CompoundTag pad = hit.m_20240_(new CompoundTag());
        pad.m_128350_("width", tapeSize);
        pad.m_128350_("height", 0.35f);
        // response=true makes the interaction report a success to the client on click.
        pad.m_128379_("response", true);
        hit.m_20258_(pad);
        hit.m_20049_(kind);
        hit.m_20049_(tag);
        level.m_7967_(hit);
    }

    /** A transformation laying the item flat (-90 degrees about X), turned by {@code yawDeg} about Y
     *  and scaled evenly by {@code scale}. */
    private static CompoundTag lying(float yawDeg, float scale) {
        // Half angles: a rotation quaternion is (axis·sin(θ/2), cos(θ/2)).
        double spin = Math.toRadians(yawDeg) / 2;
        double flat = Math.toRadians(-90) / 2;
        CompoundTag tr = new CompoundTag();
        tr.m_128365_("translation", floats(0, 0, 0));
        tr.m_128365_("left_rotation", floats(0, (float) Math.sin(spin), 0, (float) Math.cos(spin)));
        // Right rotation is applied first, laying the item flat; the left rotation then turns it
        // about Y.
        tr.m_128365_("right_rotation", floats((float) Math.sin(flat), 0, 0, (float) Math.cos(flat)));
        tr.m_128365_("scale", floats(scale, scale, scale));
        return tr;
    }

    private static ListTag floats(float... v) {
        ListTag list = new ListTag();
        for (float f : v) {
            list.add(FloatTag.m_128566_(f));
        }
        return list;
    }

    /** Right-clicking a book or clue is always cancelled; a server player's main hand then finds the
     *  book or reads the clue. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        Entity hit = event.getTarget();
        if (!hit.m_19880_().contains(BOOK) && !hit.m_19880_().contains(CLUE)) return;
        // Cancelled for any hand and any side, so the off hand and the client never run vanilla
        // interaction.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        String key = null;
        // Takes the last KEY tag found; spawn gives each entity only one.
        for (String t : hit.m_19880_()) if (t.startsWith(KEY)) key = t.substring(KEY.length());
        if (key == null) return;
        if (hit.m_19880_().contains(BOOK)) {
            book(player, key);
            // Hidden only once book() has recorded the find, so a player refused by mayExplore
            // still sees the book.
            if (taken(player, hit)) pickUp(player, key);          // a found book vanishes for this player
        } else {
            clue(player, key, hit.m_20182_());
            remember(player, key);
            // Remembered before pickUp, so onTrack hides the clue again when it comes back into
            // view.
            pickUp(player, key);                                  // a read clue vanishes for this player
        }
    }

    /** The part of our tag after {@link #KEY}, or null if the entity has none. */
    private static String keyOf(Entity e) {
        for (String t : e.m_19880_()) {
            if (t.startsWith(KEY)) return t.substring(KEY.length());
        }
        return null;
    }

    /** Whether this player already has what the entity offers: a found record for a book, a read
     *  clue for a clue. */
    private static boolean taken(ServerPlayer player, Entity e) {
        boolean book = e.m_19880_().contains(BOOK);
        if (!book && !e.m_19880_().contains(CLUE)) return false;
        String key = keyOf(e);
        if (key == null) return false;
        if (!book) {
            // 8 is the string tag type
            return player.getPersistentData().m_128437_(READ_CLUES, 8)
                    .contains(StringTag.m_129297_(key));
        }
        // Last '#' so the zone part may itself contain '#'.
        int cut = key.lastIndexOf('#');
        if (cut < 0) return false;
        FishingLocation loc = location(key.substring(0, cut));
        if (loc == null) return false;
        try {
            return FCCapabilities.get(player).hasFind(
                    Exploration.key(loc.id(), Integer.parseInt(key.substring(cut + 1))));
        } catch (NumberFormatException e2) {
            return false;
        }
    }

    /**
     * Adds the clue key to the player's persistent list; a key already present is left alone.
     */
    private static void remember(ServerPlayer player, String key) {
        ListTag read = player.getPersistentData().m_128437_(READ_CLUES, 8);
        StringTag entry = StringTag.m_129297_(key);
        if (read.contains(entry)) return;
        read.add(entry);
        while (read.size() > 400) read.remove(0);  // keep the list bounded, oldest first out
        player.getPersistentData().m_128365_(READ_CLUES, read);
    }

    /**
     * Hides every entity with this key near the player from that player only, with a few particles
     * and a sound. The entities stay in the world for everyone else.
     */
    private static void pickUp(ServerPlayer player, String key) {
        // Hides both the display and its pad, since they share the tag.
        String tag = KEY + key;
        var seen = player.m_284548_().m_6443_(Entity.class, player.m_20191_().m_82400_(16.0),
                e -> e.m_19880_().contains(tag));
        if (seen.isEmpty()) return;
        int[] ids = new int[seen.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = seen.get(i).m_19879_();
        // Sent only to this player's connection; the server entities stay.
        player.f_8906_.m_9829_(new ClientboundRemoveEntitiesPacket(ids));
        Vec3 vanish = seen.get(0).m_20182_();
        // The particles are sent to this player only.
        player.m_284548_().m_8624_(player, ParticleTypes.f_123810_, true,
                vanish.f_82479_, vanish.f_82480_ + 0.2, vanish.f_82481_, 6, 0.15, 0.1, 0.15, 0.01);
        player.m_6330_(SoundEvents.f_12019_, SoundSource.PLAYERS, 0.4f, 1.4f);
    }

    /** Hides an already taken book or clue from a player as soon as they start tracking it. */
    @SubscribeEvent
    public static void onTrack(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Entity target = event.getTarget();
        // Only the two entity types used for books and clues need checking.
        if (!(target instanceof Display.ItemDisplay) && !(target instanceof Interaction)) return;
        if (taken(player, target)) {
            player.f_8906_.m_9829_(new ClientboundRemoveEntitiesPacket(target.m_19879_()));
        }
    }

    /** Books and clues can't be attacked. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(AttackEntityEvent event) {
        Entity hit = event.getTarget();
        // Cancels hits on books and clues for every player.
        if (hit.m_19880_().contains(BOOK) || hit.m_19880_().contains(CLUE)) event.setCanceled(true);
    }

    private static FishingLocation location(String name) {
        return VelvaRixData.location(VelvaRix.id(name)).orElse(null);
    }

    /** The first record index this player hasn't found yet, or {@code total} when all are found. */
    public static int next(PlayerProgress progress,
                           FishingLocation loc, int total) {
        // Gaps count: if record 0 is unfound it's returned even when later ones are found.
        for (int i = 0; i < total; i++) if (!progress.hasFind(Exploration.key(loc.id(), i))) return i;
        return total;
    }

    // ---- the books --------------------------------------------------------------

    private static void book(ServerPlayer player, String key) {
        int cut = key.lastIndexOf('#');
        if (cut < 0) return;
        FishingLocation loc = location(key.substring(0, cut));
        if (loc == null) return;
        int index;
        try { index = Integer.parseInt(key.substring(cut + 1)); } catch (NumberFormatException e) { return; }

        // A player who may not explore this location is told so instead.
        PlayerProgress progress = FCCapabilities.get(player);
        if (!Exploration.mayExplore(progress, loc)) {
            player.m_5661_(Component.m_237110_("explore.velvarix.not_yours",
                    new Object[] { Component.m_237115_(loc.nameKey()) }).m_130940_(ChatFormatting.GOLD), true);
            return;
        }

        // A found record is read again rather than counted twice.
        if (progress.hasFind(Exploration.key(loc.id(), index))) {   // already found: read it again
            Exploration.reread(player, loc, index);
            return;
        }
        Exploration explore = Exploration.get(player.m_284548_());
        // Total comes from the level's spot list, the same count clue() uses.
        int total = explore.spotsOf(loc.id()).size();
        Exploration.found(player, progress, loc, index, total);
    }

    // ---- the clues --------------------------------------------------------------

    private static void clue(ServerPlayer player, String key, Vec3 at) {
        // Key is "zone@n>i". A clue always points at the player's next unfound record, which may
        // differ from the record i it was laid towards; that mismatch is only logged in debug.
        int cut = key.indexOf('@'), arrow = key.indexOf('>');
        // Keys lacking '@' or '>' can't be a clue tag and are ignored.
        if (cut < 0 || arrow < 0) return;
        FishingLocation loc = location(key.substring(0, cut));
        if (loc == null) return;
        int n, heading;
        try {
            n = Integer.parseInt(key.substring(cut + 1, arrow));
            heading = Integer.parseInt(key.substring(arrow + 1));
        } catch (NumberFormatException e) { return; }

        ServerLevel level = player.m_284548_();
        PlayerProgress progress = FCCapabilities.get(player);
        List<Exploration.Spot> spots = Exploration.get(level).spotsOf(loc.id());
        int total = spots.size();
        // The target is taken from the player's progress, not from heading.
        int next = next(progress, loc, total);
        if (next >= total) {
            // every record is found: nothing left to point at
            player.m_5661_(Component.m_237115_("explore.velvarix.clue_all_read")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }

        BlockPos target = Exploration.get(level).bookPos(level, loc, next);
        if (target == null) return;
        Component way = way(at, target, spots.get(next).kind());
        String kind = CLUE_KINDS[n % CLUE_KINDS.length];
        player.m_213846_(Component.m_237110_("explore.velvarix.clue_found." + kind, new Object[] { way })
                .m_130938_(style -> style.m_178520_(0xE8D19A)));
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11713_,
                SoundSource.PLAYERS, 0.4f, 1.3f);

        trail(player, at, Vec3.m_82512_(target));
        if (heading != next && VelvaRix.LOGGER.isDebugEnabled()) {
            VelvaRix.LOGGER.debug("[VelvaRix] clue {} leads to record {} (player is on {})", key, heading, next);
        }
    }

    /** Directions to a record: slope, compass side, distance rounded to tens (at least 10), and
     *  the kind of spot. */
    static Component way(Vec3 from, BlockPos to, Exploration.Kind kind) {
        double dy = to.m_123342_() - from.f_82480_;
        // The bands differ: more than 6 up reads "up", more than 4 down reads "down".
        String slope = dy > 6 ? "up" : dy < -4 ? "down" : "level";
        double dx = (to.m_123341_() + 0.5) - from.f_82479_;
        double dz = (to.m_123343_() + 0.5) - from.f_82481_;
        // atan2(dx, -dz) measures from -Z clockwise, e.g. dx=10, dz=0 gives 90°, east.
        double deg = Math.toDegrees(Math.atan2(dx, -dz));   // 0° is north (-Z), turning clockwise
        if (deg < 0) deg += 360;
        String[] sun = { "n", "ne", "e", "se", "s", "sw", "w", "nw" };
        // Rounding to 8 sectors can give 8 for angles near 360, hence % 8 back to "n".
        String side = sun[(int) Math.round(deg / 45) % 8];
        // Rounded to tens with a floor of 10, e.g. 4 blocks gives 10, 127 gives 130.
        int paces = Math.max(10, (int) Math.round(Math.sqrt(dx * dx + dz * dz) / 10) * 10);
        return Component.m_237110_("explore.velvarix.way", new Object[] {
                Component.m_237115_("explore.velvarix.way.slope." + slope),
                Component.m_237115_("explore.velvarix.way.sun." + side),
                paces,
                Component.m_237115_("explore.velvarix.clue_kind." + kind.name().toLowerCase(Locale.ROOT)) });
    }

    /** A short line of particles from the clue towards the record, shown to this player. */
    private static void trail(ServerPlayer player, Vec3 from, Vec3 to) {
        ServerLevel level = player.m_284548_();
        Vec3 dir = to.m_82546_(from);
        double len = dir.m_82553_();
        // Under a block the direction can't be normalised reliably, so no trail is shown.
        if (len < 1) return;
        dir = dir.m_82490_(1 / len);
        // Twelve points 0.9 apart, about 10.8 blocks, whatever the distance to the record.
        for (int i = 1; i <= 12; i++) {
            Vec3 p = from.m_82549_(dir.m_82490_(i * 0.9));
            level.m_8624_(player, ParticleTypes.f_123810_, true,
                    p.f_82479_, p.f_82480_ + 0.4, p.f_82481_, 2, 0.05, 0.05, 0.05, 0.005);
        }
    }
}
