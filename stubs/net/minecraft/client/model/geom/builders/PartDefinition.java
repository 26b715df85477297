// Stand-in for the host: net.minecraft.client.model.geom.builders.PartDefinition, a part of a mesh with its children.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final List<CubeListBuilder.CubeDefinition> cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<CubeListBuilder.CubeDefinition> cubes, PartPose pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    public PartDefinition m_171599_(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(new ArrayList<>(cubes.cubes), pose);
        // In this stub a replaced child loses its children; the game's version copies the replaced
        // part's children onto the new one.
        children.put(name, child);
        return child;
    }

    public ModelPart m_171583_(int texWidth, int texHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.m_171583_(texWidth, texHeight)));
        List<ModelPart.Cube> boxes = new ArrayList<>();
        for (CubeListBuilder.CubeDefinition c : cubes) {
            boxes.add(new ModelPart.Cube(c.u(), c.v(), c.x(), c.y(), c.z(), c.w(), c.h(), c.d(),
                    c.grow().growX, c.grow().growY, c.grow().growZ, c.mirror(), texWidth, texHeight));
        }
        ModelPart part = new ModelPart(boxes, baked);
        part.m_233560_(pose);
        part.m_171322_(pose);
        return part;
    }
}
