// Stand-in for the host: net.minecraft.client.resources.language.LanguageInfo.
package net.minecraft.client.resources.language;

public class LanguageInfo {
}
