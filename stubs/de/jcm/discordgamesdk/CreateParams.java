// Stand-in for the host: de.jcm.discordgamesdk.CreateParams.
package de.jcm.discordgamesdk;

public class CreateParams {
}
