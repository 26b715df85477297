// Stand-in for the host: net.minecraftforge.fml.loading.progress.ProgressMeter.
package net.minecraftforge.fml.loading.progress;

public class ProgressMeter {
}
