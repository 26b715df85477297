// Stand-in for the host: net.minecraft.network.protocol.game.ClientGamePacketListener, the client side of the game
// protocol (each packet calls its handler; the defaults do nothing).
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/**
 * Each handler here has an empty default, so unoverridden packets are ignored; the real interface
 * declares them abstract, so implementations must define every one.
 */
public interface ClientGamePacketListener extends PacketListener {
    default void handleAddEntity(ClientboundAddEntityPacket packet) {}

    default void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {}

    default void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {}

    default void handleClearTitles(ClientboundClearTitlesPacket packet) {}

    default void handleGameEvent(ClientboundGameEventPacket packet) {}

    default void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {}

    default void handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket packet) {}

    default void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet) {}

    default void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {}

    default void handleSetCarriedItem(ClientboundSetCarriedItemPacket packet) {}

    default void handleSetEquipment(ClientboundSetEquipmentPacket packet) {}

    default void handleSetExperience(ClientboundSetExperiencePacket packet) {}

    default void handleSetHealth(ClientboundSetHealthPacket packet) {}

    default void handleSetSubtitleText(ClientboundSetSubtitleTextPacket packet) {}

    default void handleSetTitleText(ClientboundSetTitleTextPacket packet) {}

    default void handleSetTitlesAnimation(ClientboundSetTitlesAnimationPacket packet) {}

    default void handleUpdateMobEffect(ClientboundUpdateMobEffectPacket packet) {}
}
