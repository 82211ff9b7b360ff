package awem.libsdl.app.sd4;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Works out off the UI thread whether More Games has news for the player: the device is online and the
 * More Games page has not been visited yet. The game is told on the UI thread.
 */
class BackgroundTask extends AsyncTask<Void, Void, Boolean> {
	@Override
	protected Boolean doInBackground(Void... params) {
		SDLActivity activity = SDLActivity.getInstance();
		boolean visited = activity.getSharedPreferences("AwemMoreGamesUpdate", Context.MODE_PRIVATE).getBoolean("isAlreadyVisited", false);
		return activity.isOnline() && !visited;
	}

	@Override
	protected void onPostExecute(Boolean hasNews) {
		SDLActivity.nativeMoreGamesUpdate(hasNews);
	}
}
