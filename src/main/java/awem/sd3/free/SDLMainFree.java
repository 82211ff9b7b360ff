package awem.sd3.free;

/**
 * Runs the native game on the thread that startApp and flipEGL start.
 */
class SDLMainFree implements Runnable {
	public void run() {
		SDLActivityFree.nativeInit();
	}
}
