// Stand-in for the host: net.minecraft.client.renderer.Sheets.
package net.minecraft.client.renderer;

public class Sheets {
}
