// Stand-in for the host: net.minecraft.locale.Language.
package net.minecraft.locale;

public class Language {
}
