package com.velvarix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.velvarix.TestServer;
import com.velvarix.net.s2c.S2CSkills;
import com.velvarix.skills.SkillState;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Client stores the S2C packets fill, and the guide's per-player files. */
class ClientStoresTest {

    @Test
    void skillSnapshotsReplaceTheStateAndAnEmptyRollKeepsTheLastOffer() {
        SkillState first = new SkillState();
        first.xp = 500;
        ClientSkills.receive(new S2CSkills(first, List.of("angler", "sailor")));
        assertSame(first, ClientSkills.get());
        assertEquals(List.of("angler", "sailor"), ClientSkills.rolled());
        long offeredAt = ClientSkills.rolledAt();

        SkillState second = new SkillState();
        second.xp = 900;
        ClientSkills.receive(new S2CSkills(second, List.of()));
        assertSame(second, ClientSkills.get());
        assertEquals(List.of("angler", "sailor"), ClientSkills.rolled(), "an empty roll keeps the offer");
        assertEquals(offeredAt, ClientSkills.rolledAt());

        ClientSkills.clear();
        assertEquals(0L, ClientSkills.get().xp);
        assertTrue(ClientSkills.rolled().isEmpty());
    }

    @Test
    void guideFilesLiveInTheFolderOfThePlayerInTheWorld() throws Exception {
        ServerPlayer sp = ClientKit.joined();
        GuideStore.onLeftWorld();
        assertFalse(GuideStore.ready(), "not until the progress sync");
        GuideStore.write("t5.txt", "a\nb");
        Path file = ClientKit.mc().f_91069_.toPath().resolve("config").resolve("velvarix").resolve("guide")
                .resolve(sp.m_20148_().toString()).resolve("t5.txt");
        assertEquals("a\nb", Files.readString(file, StandardCharsets.UTF_8));
        assertEquals(List.of("a", "b"), GuideStore.lines("t5.txt"));
        assertEquals(List.of(), GuideStore.lines("none.txt"));
        GuideStore.onSynced();
        assertTrue(GuideStore.ready());

        TestServer.tick(1);   // the seal's refusal leaves the world

        ClientKit.assertRefused(sp);
        assertFalse(GuideStore.ready());
        assertEquals(List.of(), GuideStore.lines("t5.txt"), "no player, no files");
        GuideStore.write("t5.txt", "c");
        assertEquals("a\nb", Files.readString(file, StandardCharsets.UTF_8));
    }
}
