/*
 * Holds one fisherman's look (skin tone, face, hair, pet, nameplate prefix styling, custom skin,
 * cape and worn cosmetics) and moves it between three forms: saved tags through save and load, the
 * network buffer through toNetwork and fromNetwork, and in-memory copies through copyFrom and
 * copy. Setters mask colours to 24-bit RGB and clamp prefix values. The company name and style
 * travel on the wire but are never saved or copied.
 */
package com.velvarix.cosmetic;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/** A fisherman's full look: build, face and dressing. Versioned for safe migration. */
public final class Appearance
{
    /**
     * Load rejects any tag whose "Format" differs from this value and returns a default look, so
     * changing it drops every older save to defaults.
     */
    private static final int FORMAT = 2;

    /** The default looks. */
    public static final int DEFAULT_SKIN = 0xC68642;
    public static final int DEFAULT_HAIR = 0x3B2417;
    public static final int DEFAULT_EYES = 0x4A6E3F;

    private int skinTone = DEFAULT_SKIN;
    private FishermanSkin skin = FishermanSkin.DEFAULT;
    private int hairColor = DEFAULT_HAIR;
    private int eyeColor = DEFAULT_EYES;
    private HairStyle hair = HairStyle.SHORT;
    private FacialHair facialHair = FacialHair.NONE;
    /**
     * Starts false and is only changed through setCreated, copyFrom, load or fromNetwork.
     */
    private boolean created;
    /** Legacy flag: always false, still written to saves and the wire. */
    private boolean ownSkin;
    private String pet = "";
    public static final int PREFIX_MAX = 7;
    private String prefix = "";
    private int prefixColor = 0xF2C75C;
    private int prefixFont;
    private int prefixColor2 = 0x6FD0DD;
    private int prefixEffect;

    /** Site styling extras: gradient family (-1 = none), style bits, N-stop gradient colors. */
    private int prefixFamily = -1;
    private int prefixStyles;
    /**
     * Colours of the site gradient, at most 6 entries, each masked to 24-bit RGB when set through
     * setSitePrefix.
     */
    private int[] prefixStops = new int[0];
    private boolean nickGradient;

    // The custom-skin library id (empty = hand-drawn skin) and whether it's the HD version.
    private String skinHash = "";
    private boolean skinHd;
    // The uploaded cape library id (empty = none).
    private String capeHash = "";

    /** Worn cosmetics: wardrobe slot -> cosmetic id. */
    private final Map<CosmeticSlot, String> worn = new EnumMap<>(CosmeticSlot.class);

    public int skinTone() { return skinTone; }
    /**
     * The mask drops any alpha or high byte, so 0xFF123456 is stored as 0x123456; the hair and eye
     * setters below work the same way.
     */
    public void setSkinTone(int rgb) { skinTone = rgb & 0xFFFFFF; }

    public FishermanSkin skin() { return skin; }
    public void setSkin(FishermanSkin value) { skin = value == null ? FishermanSkin.DEFAULT : value; }

    public int hairColor() { return hairColor; }
    public void setHairColor(int rgb) { hairColor = rgb & 0xFFFFFF; }

    public int eyeColor() { return eyeColor; }
    public void setEyeColor(int rgb) { eyeColor = rgb & 0xFFFFFF; }

    public HairStyle hair() { return hair; }
    public void setHair(HairStyle value) { hair = value; }

    public FacialHair facialHair() { return facialHair; }
    public void setFacialHair(FacialHair value) { facialHair = value; }

    /** Legacy flag - ignored; every fisherman uses their own skin now. */
    public boolean ownSkin() { return false; }
    /**
     * Ignores its argument, so the saved, copied and sent flag stays false.
     */
    public void setOwnSkin(boolean value) { ownSkin = false; }

    public boolean created() { return created; }
    public void setCreated(boolean value) { created = value; }

    public PetType pet() { return PetType.byId(pet); }
    public void setPet(PetType value) { pet = value == null ? "" : value.id(); }

    // The wearer's company, ambient and not saved (resolved live from the Companies registry).
    private String company = "";
    private int[] companyStyle = new int[0];
    /**
     * Returns the live array, so a caller that changes it changes this appearance; the setter, by
     * contrast, stores a clone.
     */
    public int[] companyStyle() { return companyStyle; }
    public void setCompanyStyle(int[] value) { companyStyle = value == null ? new int[0] : value.clone(); }
    public String company() { return company; }
    public void setCompany(String value) { company = value == null ? "" : value; }

    /** Prefix shown on the nameplate. */
    public String prefix() { return prefix; }
    public int prefixColor() { return prefixColor; }
    public int prefixFont() { return prefixFont; }

    /** Second gradient colour (packed RGB, equal to primary when flat). */
    public int prefixColor2() { return prefixColor2; }

    /** Prefix effect mode, 0 to 3. */
    public int prefixEffect() { return prefixEffect; }

    /** Gradient family index (-1 = none), style bits, N stops, nick-gradient flag. */
    public int prefixFamily() { return prefixFamily; }
    public int prefixStyles() { return prefixStyles; }
    /**
     * Returns the live array, not a copy.
     */
    public int[] prefixStops() { return prefixStops; }
    /**
     * Only true with two or more stops, because a single colour cannot form a gradient; a set flag
     * with one stop reads as false.
     */
    public boolean nickGradient() { return nickGradient && prefixStops.length >= 2; }

    /** Apply the site styling in one go (family clamped to 0..4, at most 6 stops). */
    public void setSitePrefix(String value, int color, int family, int styles, int[] stops, boolean nick) {
        // Called first because setPrefix clears the site extras, which are then written by the
        // lines below. Colour 2 is set equal to the primary and the effect to 0.
        setPrefix(value, color, 0, color, 0);
        // Clamping to 0..4 means passing -1 here gives family 0, not "none"; only setPrefix and
        // load restore -1. For example, family 7 becomes 4.
        prefixFamily = Math.max(0, Math.min(4, family));
        // Keeps only the low four style bits, so 0x13 becomes 0x3.
        prefixStyles = styles & 0xF;
        // A null array gives no stops; an array of 8 colours keeps only its first 6.
        prefixStops = stops == null ? new int[0] : Arrays.copyOf(stops, Math.min(6, stops.length));
        for (int i = 0; i < prefixStops.length; i++) prefixStops[i] &= 0xFFFFFF;
        nickGradient = nick;
    }

    public void setPrefix(String value, int color, int font)
    { setPrefix(value, color, font, color, 0); }

    public void setPrefix(String value, int color, int font, int color2, int effect)
    {
        prefix = cleanPrefix(value);
        prefixColor = color & 0xFFFFFF;
        // Negative fonts become 0, and effect 5 becomes 3 on the next line.
        prefixFont = Math.max(0, font);
        prefixColor2 = color2 & 0xFFFFFF;
        prefixEffect = Math.max(0, Math.min(3, effect));
        // In-game (two-colour) styling resets the site extras.
        prefixFamily = -1;
        prefixStyles = 0;
        prefixStops = new int[0];
        nickGradient = false;
    }

    /** Strips formatting codes and control characters and caps the length. */
    public static String cleanPrefix(String value)
    {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        for (char c : value.strip().toCharArray())
        {
            // Only the section sign itself is dropped, so the code letter after it stays, and tabs
            // and other control characters are skipped. For example, "§aAB\tC" yields "aABC".
            if (c == '§' || Character.isISOControl(c)) continue;
            out.append(c);
            // The cap counts kept characters, not input characters. The second strip below trims a
            // space left at the cut, so "Reel 4 U" becomes "Reel 4 " and then "Reel 4".
            if (out.length() >= 7) break; // PREFIX_MAX
        }
        return out.toString().strip();
    }

    /** @return the user's uploaded cape (a library hash), or empty. */
    public String capeHash() { return capeHash; }
    public void setCape(String hash) { capeHash = hash == null ? "" : hash; }

    /** @return the custom-skin library id (empty = hand-drawn). */
    public String skinHash() { return skinHash; }
    public boolean skinHd() { return skinHd; }
    public boolean customSkin() { return !skinHash.isEmpty(); }

    /** Wear a library skin (empty hash = back to the hand-drawn one). */
    public void setCustomSkin(String hash, boolean hd)
    {
        skinHash = hash == null ? "" : hash;
        // HD is forced off when the hash is empty, so skinHd never holds true without a custom
        // skin.
        skinHd = hd && !skinHash.isEmpty();
    }

    public String worn(CosmeticSlot slot) { return worn.get(slot); }

    /** Wear (or, with a blank id, remove) a cosmetic item. */
    public void wear(CosmeticSlot slot, String cosmeticId)
    {
        // A null, empty or whitespace-only id removes the slot instead of storing a blank entry.
        if (cosmeticId == null || cosmeticId.isBlank()) worn.remove(slot);
        else worn.put(slot, cosmeticId);
    }

    /**
     * Returns a copy in slot order, so changes to the returned map do not reach this appearance.
     */
    public Map<CosmeticSlot, String> allWorn() { return new LinkedHashMap<>(worn); }

    /** Copy the whole saved look (not the company) from another appearance. */
    public void copyFrom(Appearance other)
    {
        skinTone = other.skinTone;
        skin = other.skin;
        hairColor = other.hairColor;
        eyeColor = other.eyeColor;
        hair = other.hair;
        facialHair = other.facialHair;
        created = other.created;
        ownSkin = other.ownSkin;
        pet = other.pet;
        prefix = other.prefix;
        prefixColor = other.prefixColor;
        prefixFont = other.prefixFont;
        prefixColor2 = other.prefixColor2;
        prefixEffect = other.prefixEffect;
        prefixFamily = other.prefixFamily;
        prefixStyles = other.prefixStyles;
        // Cloned so the two appearances never share a stops array. The worn map is refilled entry
        // by entry below for the same reason. Company fields are left untouched.
        prefixStops = other.prefixStops.clone();
        nickGradient = other.nickGradient;
        skinHash = other.skinHash;
        skinHd = other.skinHd;
        capeHash = other.capeHash;
        worn.clear();
        worn.putAll(other.worn);
    }

    public CompoundTag save()
    {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Format", FORMAT);
        tag.m_128405_("Skin", skinTone);
        tag.m_128359_("Fisherman", skin.id());
        tag.m_128405_("HairColor", hairColor);
        tag.m_128405_("Eyes", eyeColor);
        tag.m_128359_("Hair", hair.m_7912_());
        tag.m_128359_("Facial", facialHair.m_7912_());
        tag.m_128379_("Created", created);
        tag.m_128379_("OwnSkin", ownSkin);
        CompoundTag clothes = new CompoundTag();
        // Each worn cosmetic is stored under its slot's name inside a nested tag, and that tag is
        // attached as "Worn" near the end.
        worn.forEach((slot, id) -> clothes.m_128359_(slot.m_7912_(), id));
        tag.m_128359_("Pet", pet);
        tag.m_128359_("Prefix", prefix);
        tag.m_128405_("PrefixColor", prefixColor);
        tag.m_128405_("PrefixFont", prefixFont);
        tag.m_128405_("PrefixColor2", prefixColor2);
        tag.m_128405_("PrefixEffect", prefixEffect);
        tag.m_128405_("PrefixFamily", prefixFamily);
        tag.m_128405_("PrefixStyles", prefixStyles);
        tag.m_128385_("PrefixStops", prefixStops);
        tag.m_128379_("NickGradient", nickGradient);
        tag.m_128359_("SkinHash", skinHash);
        tag.m_128379_("SkinHd", skinHd);
        tag.m_128359_("CapeHash", capeHash);
        tag.m_128365_("Worn", clothes);
        return tag;
    }

    public static Appearance load(CompoundTag tag)
    {
        Appearance appearance = new Appearance();
        // A null tag or any other format version gives a fresh default look instead of a partial
        // one.
        if (tag == null || tag.m_128451_("Format") != FORMAT) return appearance; // other formats load as defaults
        appearance.skinTone = tag.m_128451_("Skin");
        // The saved "Fisherman" entry is not read; the skin always loads as the default, and the
        // legacy flag is reset below.
        appearance.skin = FishermanSkin.DEFAULT;
        appearance.hairColor = tag.m_128451_("HairColor");
        appearance.eyeColor = tag.m_128451_("Eyes");
        appearance.hair = HairStyle.byName(tag.m_128461_("Hair"));
        appearance.facialHair = FacialHair.byName(tag.m_128461_("Facial"));
        appearance.created = tag.m_128471_("Created");
        appearance.ownSkin = false;
        appearance.pet = tag.m_128461_("Pet");
        appearance.prefix = cleanPrefix(tag.m_128461_("Prefix"));
        // A missing key falls back to the same colour as the field's default.
        appearance.prefixColor = tag.m_128441_("PrefixColor") ? tag.m_128451_("PrefixColor") & 0xFFFFFF : 0xF2C75C;
        appearance.prefixFont = tag.m_128451_("PrefixFont");
        // Without a stored second colour, the prefix is treated as flat: colour 2 copies colour 1.
        appearance.prefixColor2 = tag.m_128441_("PrefixColor2") ? tag.m_128451_("PrefixColor2") & 0xFFFFFF : appearance.prefixColor;
        appearance.prefixEffect = tag.m_128451_("PrefixEffect");
        // A missing key means no gradient family (-1).
        appearance.prefixFamily = tag.m_128441_("PrefixFamily") ? tag.m_128451_("PrefixFamily") : -1;
        appearance.prefixStyles = tag.m_128451_("PrefixStyles") & 0xF;
        appearance.prefixStops = tag.m_128465_("PrefixStops");
        appearance.nickGradient = tag.m_128471_("NickGradient");
        appearance.skinHash = tag.m_128461_("SkinHash");
        // HD is kept only when a skin hash was loaded, which repeats the rule in setCustomSkin.
        appearance.skinHd = tag.m_128471_("SkinHd") && !appearance.skinHash.isEmpty();
        appearance.capeHash = tag.m_128461_("CapeHash");
        CompoundTag clothes = tag.m_128469_("Worn");
        // Only keys that match a current slot name are read, so entries for unknown slot names are
        // skipped.
        for (CosmeticSlot slot : CosmeticSlot.values())
        {
            String key = slot.m_7912_();
            if (clothes.m_128441_(key)) appearance.worn.put(slot, clothes.m_128461_(key));
        }
        return appearance;
    }

    /**
     * The write order here must match the read order in fromNetwork exactly, field for field; any
     * added or reordered field must change both methods together.
     */
    public void toNetwork(FriendlyByteBuf buf)
    {
        buf.writeInt(skinTone);
        buf.m_130068_(skin);
        buf.writeInt(hairColor);
        buf.writeInt(eyeColor);
        buf.m_130068_(hair);
        buf.m_130068_(facialHair);
        buf.writeBoolean(created);
        buf.writeBoolean(ownSkin);
        buf.m_130070_(pet);
        buf.m_130070_(prefix);
        buf.writeInt(prefixColor);
        buf.m_130130_(prefixFont);
        buf.writeInt(prefixColor2);
        buf.m_130130_(prefixEffect);
        buf.m_130130_(prefixFamily + 1); // -1 = none -> 0 on the wire
        buf.m_130130_(prefixStyles);
        buf.m_130089_(prefixStops);
        buf.writeBoolean(nickGradient);
        buf.m_130070_(skinHash);
        buf.writeBoolean(skinHd);
        buf.m_130070_(capeHash);
        // Unlike save, the wire carries the company name and style, so clients see the live
        // company.
        buf.m_130070_(company);
        buf.m_130089_(companyStyle);
        // The worn entries are preceded by their count so fromNetwork knows how many slot and id
        // pairs to read.
        buf.m_130130_(worn.size());
        worn.forEach((slot, id) -> { buf.m_130068_(slot); buf.m_130070_(id); });
    }

    public static Appearance fromNetwork(FriendlyByteBuf buf)
    {
        Appearance appearance = new Appearance();
        appearance.skinTone = buf.readInt();
        appearance.skin = buf.m_130066_(FishermanSkin.class);
        appearance.hairColor = buf.readInt();
        appearance.eyeColor = buf.readInt();
        appearance.hair = buf.m_130066_(HairStyle.class);
        appearance.facialHair = buf.m_130066_(FacialHair.class);
        appearance.created = buf.readBoolean();
        // The boolean must still be read to keep the buffer aligned with toNetwork, even though
        // its value is discarded.
        buf.readBoolean(); // legacy own-skin flag, ignored
        appearance.ownSkin = false;
        appearance.pet = buf.m_130277_();
        appearance.prefix = buf.m_130277_();
        appearance.prefixColor = buf.readInt();
        appearance.prefixFont = buf.m_130242_();
        appearance.prefixColor2 = buf.readInt();
        appearance.prefixEffect = buf.m_130242_();
        appearance.prefixFamily = buf.m_130242_() - 1; // back from +1 wire encoding
        appearance.prefixStyles = buf.m_130242_();
        appearance.prefixStops = buf.m_130116_(6);
        appearance.nickGradient = buf.readBoolean();
        appearance.skinHash = buf.m_130277_();
        appearance.skinHd = buf.readBoolean();
        appearance.capeHash = buf.m_130277_();
        appearance.company = buf.m_130277_();
        appearance.companyStyle = buf.m_130116_(8);
        int count = buf.m_130242_();
        for (int i = 0; i < count; i++)
            appearance.worn.put(buf.m_130066_(CosmeticSlot.class), buf.m_130277_());
        return appearance;
    }

    public Appearance copy()
    {
        Appearance copy = new Appearance();
        // Builds the copy through copyFrom, so the copy starts with an empty company and style.
        copy.copyFrom(this);
        return copy;
    }
}
