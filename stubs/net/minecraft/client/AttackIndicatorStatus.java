// Stand-in for the host: net.minecraft.client.AttackIndicatorStatus.
package net.minecraft.client;

public class AttackIndicatorStatus {
}
