// Stand-in for the host: net.minecraft.client.model.geom.ModelLayers, the vanilla model layer ids the mod bakes.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation f_171136_ = main("drowned");
    public static final ModelLayerLocation f_171154_ = main("squid");
    public static final ModelLayerLocation f_171162_ = main("player");
    public static final ModelLayerLocation f_171166_ = main("player_slim");
    public static final ModelLayerLocation f_171175_ = main("ravager");
    public static final ModelLayerLocation f_171183_ = main("guardian");
    public static final ModelLayerLocation f_171236_ = main("skeleton");
    public static final ModelLayerLocation f_171245_ = main("spider");
    public static final ModelLayerLocation f_233548_ = main("warden");

    /**
     * This stub only builds the id; the game's version also adds each id to its set of known
     * layers and throws on a duplicate.
     */
    private static ModelLayerLocation main(String name) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", name), "main");
    }
}
