// Stand-in for the host: the animation an item plays while used.
package net.minecraft.world.item;

/**
 * TOOT_HORN is absent, unlike vanilla.
 */
public enum UseAnim {
    NONE, EAT, DRINK, BLOCK, BOW, SPEAR, CROSSBOW, SPYGLASS
}
