// Stand-in for the host: net.minecraft.client.NarratorStatus.
package net.minecraft.client;

public class NarratorStatus {
}
