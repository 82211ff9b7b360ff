// Stand-in for android-all's EGL of this name (EGL, the renderer, is not rebuilt): the original's native
// class init can't load here. One display and config; contexts and window surfaces are plain handles;
// make-current, waits and swaps succeed. Nothing is drawn.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
	private final EGLDisplay mDisplay = new EGLDisplayImpl(1);
	private final EGLConfig mConfig = new EGLConfig() {
	};
	private long mNextHandle = 1;
	/**
	 * EGL keeps the current context and surfaces for each thread; this stub keeps one set per
	 * instance, shared by all threads.
	 */
	private EGLContext mContext = EGL_NO_CONTEXT;
	private EGLSurface mDraw = EGL_NO_SURFACE;
	private EGLSurface mRead = EGL_NO_SURFACE;
	private int mError = EGL_SUCCESS;

	public EGLDisplay eglGetDisplay(Object nativeDisplay) { return mDisplay; }
	public boolean eglInitialize(EGLDisplay display, int[] version) {
		if (version != null) {
			version[0] = 1;
			version[1] = 4;
		}
		return true;
	}
	public boolean eglTerminate(EGLDisplay display) { return true; }
	public String eglQueryString(EGLDisplay display, int name) { return ""; }

	/**
	 * The attribute list is ignored: EGL returns only configs that match it, this stub its one
	 * config whatever is asked.
	 */
	public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) {
		return eglGetConfigs(display, configs, size, count);
	}
	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
		if (configs != null && size > 0) {
			configs[0] = mConfig;
		}
		count[0] = 1;
		return true;
	}
	/**
	 * Always false, unlike EGL, which fills in the attribute's value for a valid config.
	 */
	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) { return false; }

	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
		return new EGLContextImpl(mNextHandle++);
	}
	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return true; }
	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return false; }

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
		if (isA(window, "android.view.SurfaceView") || isA(window, "android.view.SurfaceHolder") || isA(window, "android.view.Surface")) {
			return new EGLSurfaceImpl(mNextHandle++);
		}
		mError = EGL_BAD_NATIVE_WINDOW;
		return EGL_NO_SURFACE;
	}
	// This class is loaded outside Robolectric's sandbox: the window's classes are those of its own loader
	private static boolean isA(Object object, String className) {
		try {
			return object != null && Class.forName(className, false, object.getClass().getClassLoader()).isInstance(object);
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
		return new EGLSurfaceImpl(mNextHandle++);
	}
	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) {
		mError = EGL_BAD_NATIVE_PIXMAP;
		return EGL_NO_SURFACE;
	}
	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return true; }
	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return false; }

	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		mDraw = draw;
		mRead = read;
		mContext = context;
		return true;
	}
	public EGLContext eglGetCurrentContext() { return mContext; }
	public EGLDisplay eglGetCurrentDisplay() { return mContext == EGL_NO_CONTEXT ? EGL_NO_DISPLAY : mDisplay; }
	public EGLSurface eglGetCurrentSurface(int readdraw) { return readdraw == EGL_READ ? mRead : mDraw; }
	public boolean eglReleaseThread() { return eglMakeCurrent(mDisplay, EGL_NO_SURFACE, EGL_NO_SURFACE, EGL_NO_CONTEXT); }

	public int eglGetError() {
		int error = mError;
		mError = EGL_SUCCESS;
		return error;
	}
	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) { return true; }
	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) { return true; }
	public boolean eglWaitGL() { return true; }
	public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
