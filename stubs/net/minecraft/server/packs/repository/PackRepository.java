// Stand-in for the host: the pack repository, holding the ids of the selected resource packs.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PackRepository {
    private List<String> selected = new ArrayList<>();

    /**
     * Every id is kept as given; the real repository drops ids of packs it does not have.
     */
    public void m_14447_(Collection<String> ids) { selected = new ArrayList<>(ids); }
}
