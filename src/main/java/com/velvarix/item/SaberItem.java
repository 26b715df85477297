package com.velvarix.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;

/**
 * Saber weapons. Each grade sets the sword material the saber is built on.
 */
public class SaberItem extends SwordItem {

    /** Attack damage bonus and attack speed modifier passed to the sword. */
    private static final int DAMAGE = 2;
    /**
     * Passed straight to SwordItem alongside the grade's material.
     */
    private static final float SPEED = -2.0f;

    /** Saber grades. */
    public enum Grade {

        /**
         * The step value is stored and exposed through step() without being used in this class.
         */
        IRON("saber", 2, Tiers.IRON);

        private final String id;
        private final int step;
        private final Tier material;

        Grade(String id, int step, Tier material) {
            this.id = id;
            this.step = step;
            this.material = material;
        }

        public String id() {
            return id;
        }

        public int step() {
            return step;
        }

        public Tier material() {
            return material;
        }
    }

    private final Grade grade;

    public SaberItem(Grade grade, Item.Properties properties) {
        // DAMAGE and SPEED are the same for every grade; only the material differs.
        super(grade.material(), DAMAGE, SPEED, properties);
        this.grade = grade;
    }

    public Grade grade() {
        return grade;
    }
}
