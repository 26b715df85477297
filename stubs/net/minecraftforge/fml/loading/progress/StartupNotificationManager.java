// Stand-in for the host: net.minecraftforge.fml.loading.progress.StartupNotificationManager.
package net.minecraftforge.fml.loading.progress;

public class StartupNotificationManager {
}
