// Stand-in for the host: com.mojang.blaze3d.platform.InputConstants, key codes and key identities.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final int KEY_SPACE = 32;
    public static final int KEY_RETURN = 257;
    public static final int KEY_NUMPADENTER = 335;
    public static final Key f_84822_ = Type.KEYSYM.m_84895_(-1);

    public static Key m_84827_(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.m_84895_(scanCode) : Type.KEYSYM.m_84895_(keyCode);
    }

    /** The key with the given name, e.g. "key.keyboard.w", "key.mouse.left" or "scancode.12". */
    public static Key m_84851_(String name) {
        for (Type type : Type.values()) {
            if (!name.startsWith(type.prefix + ".")) continue;
            String rest = name.substring(type.prefix.length() + 1);
            if (type == Type.KEYSYM) {
                // A number after key.keyboard. is found only for an unnamed code up to 348; the
                // real class also parses other numeric suffixes.
                for (int code = -1; code <= 348; code++) {
                    if (keyName(code).equals(rest)) return type.m_84895_(code);
                }
            } else if (type == Type.MOUSE) {
                // Only buttons 0 to 7 are tried, so a name like key.mouse.9 throws here, where the
                // real class parses any button number.
                for (int button = 0; button < 8; button++) {
                    Key key = type.m_84895_(button);
                    if (key.m_84874_().equals(name)) return key;
                }
            } else {
                try {
                    return type.m_84895_(Integer.parseInt(rest));
                } catch (NumberFormatException ignored) {
                    // falls through to the unknown key
                }
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    /** Whether a key is held in the given window; with no native window (handle 0) none is. */
    public static boolean m_84830_(long window, int key) {
        return window != 0L && org.lwjgl.glfw.GLFW.glfwGetKey(window, key) == org.lwjgl.glfw.GLFW.GLFW_PRESS;
    }

    private static String keyName(int code) {
        if (code == -1) return "unknown";
        if (code >= 65 && code <= 90) return String.valueOf((char) ('a' + code - 65));
        if (code >= 48 && code <= 57) return String.valueOf((char) code);
        if (code >= 290 && code <= 314) return "f" + (code - 289);
        if (code >= 320 && code <= 329) return "keypad." + (code - 320);
        String name = switch (code) {
            case 32 -> "space";
            case 39 -> "apostrophe";
            case 44 -> "comma";
            case 45 -> "minus";
            case 46 -> "period";
            case 47 -> "slash";
            case 59 -> "semicolon";
            case 61 -> "equal";
            case 91 -> "left.bracket";
            case 92 -> "backslash";
            case 93 -> "right.bracket";
            case 96 -> "grave.accent";
            case 256 -> "escape";
            case 257 -> "enter";
            case 258 -> "tab";
            case 259 -> "backspace";
            case 260 -> "insert";
            case 261 -> "delete";
            case 262 -> "right";
            case 263 -> "left";
            case 264 -> "down";
            case 265 -> "up";
            case 266 -> "page.up";
            case 267 -> "page.down";
            case 268 -> "home";
            case 269 -> "end";
            case 280 -> "caps.lock";
            case 281 -> "scroll.lock";
            case 282 -> "num.lock";
            case 283 -> "print.screen";
            case 284 -> "pause";
            case 330 -> "keypad.decimal";
            case 331 -> "keypad.divide";
            case 332 -> "keypad.multiply";
            case 333 -> "keypad.subtract";
            case 334 -> "keypad.add";
            case 335 -> "keypad.enter";
            case 336 -> "keypad.equal";
            case 340 -> "left.shift";
            case 341 -> "left.control";
            case 342 -> "left.alt";
            case 343 -> "left.win";
            case 344 -> "right.shift";
            case 345 -> "right.control";
            case 346 -> "right.alt";
            case 347 -> "right.win";
            case 348 -> "menu";
            default -> null;
        };
        return name != null ? name : String.valueOf(code);
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public synchronized Key m_84895_(int value) {
            Key key = keys.get(value);
            if (key == null) {
                String suffix = this == MOUSE ? String.valueOf(value + 1) : this == KEYSYM ? keyName(value) : String.valueOf(value);
                if (this == MOUSE && value >= 0 && value <= 2) suffix = value == 0 ? "left" : value == 1 ? "right" : "middle";
                key = new Key(prefix + "." + suffix, this, value);
                keys.put(value, key);
            }
            return key;
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type m_84868_() {
            return type;
        }

        public int m_84873_() {
            return value;
        }

        public String m_84874_() {
            return name;
        }

        /**
         * Always a translatable component of the name; the real class can give the platform's own
         * key name for keyboard keys.
         */
        public Component m_84875_() {
            return Component.m_237115_(name);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + value;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
