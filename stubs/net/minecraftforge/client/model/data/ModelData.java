// Stand-in for the host: net.minecraftforge.client.model.data.ModelData.
package net.minecraftforge.client.model.data;

public class ModelData {
}
