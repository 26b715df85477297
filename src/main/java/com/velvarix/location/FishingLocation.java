/*
 * Holds one fishing ground, which reaches the server through CODEC (missing optional fields take
 * the defaults given there) and reaches clients through toNetwork and fromNetwork. Those two
 * methods form a matched pair: fromNetwork reads the fields in exactly the order toNetwork writes
 * them, and the catch table travels as a count followed by that many species and weight pairs.
 */
package com.velvarix.location;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * One fishing ground: its display keys, unlock requirement, position and
 * weighted catch table. Decoded with {@link #CODEC} and synced to clients
 * with {@link #toNetwork} / {@link #fromNetwork}.
 */
public record FishingLocation(ResourceLocation id,
                              String nameKey,
                              String descKey,
                              int requiredHull,
                              int order,
                              BlockPos anchor,
                              int tint,
                              float treasureChance,
                              float baseDifficulty,
                              List<Entry> fish,
                              boolean premium) {

    /**
     * Missing optional fields fall back to the defaults given here; "name", "anchor" and "fish"
     * are required, so a ground without them fails to decode. A missing id decodes as
     * velvarix:unnamed, which withId is there to replace.
     */
    public static final Codec<FishingLocation> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            ResourceLocation.f_135803_.optionalFieldOf("id",
                    new ResourceLocation("velvarix", "unnamed")).forGetter(FishingLocation::id),
            Codec.STRING.fieldOf("name").forGetter(FishingLocation::nameKey),
            Codec.STRING.optionalFieldOf("description", "").forGetter(FishingLocation::descKey),
            Codec.INT.optionalFieldOf("required_hull", 1).forGetter(FishingLocation::requiredHull),
            Codec.INT.optionalFieldOf("order", 0).forGetter(FishingLocation::order),
            BlockPos.f_121852_.fieldOf("anchor").forGetter(FishingLocation::anchor),
            Codec.INT.optionalFieldOf("tint", 0x4FC3F7).forGetter(FishingLocation::tint),
            Codec.FLOAT.optionalFieldOf("treasure_chance", 0.03f).forGetter(FishingLocation::treasureChance),
            Codec.FLOAT.optionalFieldOf("base_difficulty", 0f).forGetter(FishingLocation::baseDifficulty),
            Codec.list(Entry.CODEC).fieldOf("fish").forGetter(FishingLocation::fish),
            Codec.BOOL.optionalFieldOf("premium", false).forGetter(FishingLocation::premium)
    ).apply(inst, (id, name, desc, hull, order, anchor, tint, tc, diff, fish, premium) ->
            new FishingLocation(id, name, desc, hull, order, anchor, tint, tc, diff, fish, premium)));

    /** A weighted entry on this ground's catch table. */
    public record Entry(ResourceLocation species, int weight) {
        /**
         * An entry that gives only "species" gets weight 10, but a "species" value is always
         * required.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                ResourceLocation.f_135803_.fieldOf("species").forGetter(Entry::species),
                Codec.INT.optionalFieldOf("weight", 10).forGetter(Entry::weight)
        ).apply(inst, Entry::new));
    }

    public FishingLocation withId(ResourceLocation newId) {
        // Every other component is passed along as it stands, so the copy and the original share
        // the same fish list instance.
        return new FishingLocation(newId, nameKey, descKey, requiredHull, order,
                anchor, tint, treasureChance, baseDifficulty, fish, premium);
    }

    /** The altar position: six blocks north of the anchor. */
    public BlockPos altarPos() {
        // The offset is on z alone, and negative z points north, so an anchor at (10, 64, 20)
        // gives an altar at (10, 64, 14).
        return anchor.m_7918_(0, 0, -6);
    }

    /**
     * The write order here is the wire format, so adding, removing or reordering a field needs the
     * same change in fromNetwork, or every later read is misaligned.
     */
    public void toNetwork(FriendlyByteBuf buf) {
        buf.m_130085_(id);
        buf.m_130070_(nameKey);
        buf.m_130070_(descKey);
        buf.m_130130_(requiredHull);
        buf.m_130130_(order);
        buf.m_130064_(anchor);
        buf.m_130130_(tint);
        buf.writeFloat(treasureChance);
        buf.writeFloat(baseDifficulty);
        // The count goes first so the reader knows how many pairs follow; an empty table writes a
        // count of 0 and no pairs.
        buf.m_130130_(fish.size());
        for (Entry e : fish) {
            buf.m_130085_(e.species());
            buf.m_130130_(e.weight());
        }
        // Premium comes after the variable-length table, so the reader has to consume all n pairs
        // before it reaches this flag.
        buf.writeBoolean(premium);
    }

    public static FishingLocation fromNetwork(FriendlyByteBuf buf) {
        ResourceLocation id = buf.m_130281_();
        String name = buf.m_130277_();
        String desc = buf.m_130277_();
        int hull = buf.m_130242_();
        int order = buf.m_130242_();
        BlockPos anchor = buf.m_130135_();
        int tint = buf.m_130242_();
        float treasure = buf.readFloat();
        float baseDiff = buf.readFloat();
        int n = buf.m_130242_();
        // The count from the buffer only presizes the list; the loop below still reads exactly n
        // pairs.
        List<Entry> entries = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates constructor arguments left to right, so species is read before
            // weight, in the same order toNetwork wrote them.
            entries.add(new Entry(buf.m_130281_(), buf.m_130242_()));
        }
        // This read has to come after the loop to match the write order.
        boolean premium = buf.readBoolean();
        return new FishingLocation(id, name, desc, hull, order, anchor, tint,
                treasure, baseDiff, entries, premium);
    }
}
