// Stand-in for the host: the selected language and the languages the resources provide.
package net.minecraft.client.resources.language;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public class LanguageManager {
    public static final String DEFAULT = "en_us";
    private String currentCode;

    public LanguageManager(String code) { this.currentCode = code; }

    public String m_264236_() { return currentCode; }
    public void m_264110_(String code) { this.currentCode = code; }

    /** en_us, and each language a lang/<code>.json file of the client resources provides. */
    public SortedMap<String, LanguageInfo> m_264450_() {
        SortedMap<String, LanguageInfo> out = new TreeMap<>();
        out.put(DEFAULT, new LanguageInfo("US", "English", false));
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null) {
            for (ResourceLocation file : mc.m_91098_().m_214159_("lang", rl -> rl.m_135815_().endsWith(".json")).keySet()) {
                String path = file.m_135815_();
                String code = path.substring(path.lastIndexOf('/') + 1, path.length() - ".json".length());
                // Name and region repeat the code; Minecraft reads both from pack metadata.
                out.putIfAbsent(code, new LanguageInfo(code, code, false));
            }
        }
        return out;
    }
}
