// Stand-in for the host: a named key binding with its key, held state and pending clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final InputConstants.Key UNKNOWN = InputConstants.f_84822_;
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;
    private IKeyConflictContext conflictContext;
    private KeyModifier keyModifier = KeyModifier.NONE;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this(name, context, type.m_84895_(keyCode), category);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Key key, String category) {
        this.name = name;
        this.key = key;
        this.defaultKey = key;
        this.category = category;
        this.conflictContext = context;
        ALL.put(name, this);
        MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    /** A key press or mouse button: one more click for each mapping on that key. */
    public static void m_90835_(InputConstants.Key key) {
        for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) mapping.clickCount++;
    }

    public static void m_90837_(InputConstants.Key key, boolean held) {
        for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) mapping.m_7249_(held);
    }

    public static void m_90847_() {
        for (KeyMapping mapping : ALL.values()) mapping.m_90866_();
    }

    public static void m_90854_() {
        MAP.clear();
        for (KeyMapping mapping : ALL.values()) MAP.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping);
    }

    public static Supplier<Component> m_90842_(String name) {
        KeyMapping mapping = ALL.get(name);
        return mapping == null ? () -> Component.m_237115_(name) : mapping::m_90863_;
    }

    public boolean m_90857_() { return isDown && conflictContext.isActive(); }
    public void m_7249_(boolean down) { this.isDown = down; }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    private void m_90866_() {
        clickCount = 0;
        m_7249_(false);
    }

    public String m_90858_() { return category; }
    public String m_90860_() { return name; }
    public InputConstants.Key m_90861_() { return defaultKey; }
    public InputConstants.Key getKey() { return key; }
    public void m_90848_(InputConstants.Key key) { this.key = key; }
    public boolean m_90862_() { return key.equals(UNKNOWN); }
    public String m_90865_() { return key.m_84874_(); }
    public Component m_90863_() { return key.m_84875_(); }

    public boolean m_90832_(int keysym, int scancode) {
        if (keysym == InputConstants.f_84822_.m_84873_())
            return key.m_84868_() == InputConstants.Type.SCANCODE && key.m_84873_() == scancode;
        return key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keysym;
    }

    /** Whether both mappings share a key in contexts that can be active together. */
    public boolean m_90850_(KeyMapping other) {
        if (!conflictContext.conflicts(other.conflictContext) && !other.conflictContext.conflicts(conflictContext)) return false;
        return key.equals(other.key) && keyModifier == other.keyModifier;
    }

    @Override
    public int compareTo(KeyMapping other) {
        // Categories and names are compared as raw strings here; the game orders categories by a
        // fixed category order and names by their translated text.
        return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category);
    }

    @Override public String toString() { return name + "=" + key.m_84874_(); }
}
