/*
 * Stand-in for the online score service (leaderboards and a player dashboard) that the menu
 * hands over to. That service signs players in over the network and is not rebuilt here: this
 * stand-in answers as the service does when nobody is signed in, so nothing is shown.
 */
package scoreservice;

import android.app.Activity;

public final class ScoreService {
	private ScoreService() {
	}

	public static boolean isSignedIn() {
		return false;
	}

	/** Opens the leaderboards for a signed-in player; returns whether anything was shown. */
	public static boolean showLeaderboards(Activity activity) {
		return isSignedIn();
	}

	/** Opens the player's dashboard for a signed-in player; returns whether anything was shown. */
	public static boolean showDashboard(Activity activity) {
		return isSignedIn();
	}
}
