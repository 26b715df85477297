// Stand-in for the host: a humanoid's left or right arm.
package net.minecraft.world.entity;

import net.minecraft.util.OptionEnum;

public enum HumanoidArm implements OptionEnum {
    LEFT(0, "options.mainHand.left"), RIGHT(1, "options.mainHand.right");

    private final int id;
    private final String key;

    HumanoidArm(int id, String key) {
        this.id = id;
        this.key = key;
    }

    public HumanoidArm m_20828_() { return this == LEFT ? RIGHT : LEFT; }

    @Override
    public String m_35968_() { return key; }
}
