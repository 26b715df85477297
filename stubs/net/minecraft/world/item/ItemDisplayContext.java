// Stand-in for the host: where an item is being drawn.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    /**
     * HEAD is missing here, unlike the game's list.
     */
    NONE, THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND, GUI, GROUND, FIXED;

    public boolean m_269069_() {
        return this == FIRST_PERSON_LEFT_HAND || this == FIRST_PERSON_RIGHT_HAND;
    }
}
