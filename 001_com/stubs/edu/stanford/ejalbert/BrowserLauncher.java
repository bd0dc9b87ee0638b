package edu.stanford.ejalbert;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Stand-in for Eric Albert's BrowserLauncher (edu.stanford.ejalbert.BrowserLauncher), which no
 * package registry serves. It keeps only the member the tracker calls (BugTrack): openURL opens
 * the URL in the user's browser through java.awt.Desktop where a desktop exists, and otherwise
 * only prints the URL.
 */
public class BrowserLauncher {

	public static void openURL(String url) throws IOException {
		// The headless check comes first because getDesktop throws in a headless environment.
		if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()
				&& Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			try {
				Desktop.getDesktop().browse(new URI(url));
			} catch (URISyntaxException e) {
				// A malformed URL is turned into an IOException, the only checked exception
				// openURL declares.
				throw new IOException("BrowserLauncher: bad URL " + url);
			}
		} else {
			System.out.println("No desktop to open a browser; open " + url);
		}
	}
}
