// Stand-in for the host: net.minecraft.world.level.material.MapColor, a block's colour on maps.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor f_283808_ = new MapColor(0, 0);
    public static final MapColor f_283825_ = new MapColor(13, 0x8F7748);
    public static final MapColor f_283748_ = new MapColor(26, 0x664C33);
    public static final MapColor f_283762_ = new MapColor(15, 0x707070);
    public static final MapColor f_283779_ = new MapColor(8, 0xFFFFFF);
    public static final MapColor f_283875_ = new MapColor(29, 0x191919);
    public static final MapColor f_283889_ = new MapColor(28, 0x993333);
    public static final MapColor f_283906_ = new MapColor(6, 0xA7A7A7);
    public static final MapColor f_283913_ = new MapColor(34, 0x814A30);
    public static final MapColor f_283915_ = new MapColor(30, 0xFAEE4D);
    public static final MapColor f_283919_ = new MapColor(35, 0xD1B1A1);
    public static final MapColor f_283927_ = new MapColor(12, 0x4040FF);

    public final int f_283805_;
    public final int f_283871_;

    /**
     * Keeps only id and colour; the game also records each colour in a static table by id.
     */
    private MapColor(int id, int col) {
        this.f_283805_ = id;
        this.f_283871_ = col;
    }
}
