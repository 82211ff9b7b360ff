package awem.libsdl.app.sd4;

/**
 * Runs the native game on the thread that startApp and flipEGL start.
 */
class SDLMain implements Runnable {
	public void run() {
		SDLActivity.nativeInit();
	}
}
