/*
 * Gives texture loading its own background thread with an EGL context that shares objects with the
 * caller's context. The constructor creates that context on the calling thread. run() binds it to
 * a throwaway 1x1 pbuffer surface and then hands over to native loadTextures(), which can issue GL
 * calls from this thread, and releases both when it returns.
 */
package com.bradaza.tools;

import android.content.Context;
import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class TextureLoaderThread extends Thread {
	private EGL10 egl;
	private EGLDisplay display;
	private EGLContext textureContext;
	private EGLConfig eglConfig;
	private Context androidContext;

	public TextureLoaderThread(EGL10 egl, EGLContext context, EGLDisplay display, EGLConfig eglConfig, Context androidContext) {
		this.egl = egl;
		this.display = display;
		this.eglConfig = eglConfig;
		this.androidContext = androidContext;

		int contextAttrs[] = new int[] {
				EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
				EGL10.EGL_NONE
		};

		// Passing the caller's context as the share context makes textures created on this thread
		// usable from that context. The attribute list asks for an OpenGL ES 2 context.
		this.textureContext = egl.eglCreateContext(display, eglConfig, context, contextAttrs);
	}

	@Override
	public void run() {
		// Don't have an existing EGL Surface, so we create a tiny one to
		// attach the context to. A 1x1 pbuffer suffices.
		int surfaceAttrs[] = new int[]
				{
						EGL10.EGL_WIDTH, 1,
						EGL10.EGL_HEIGHT, 1,
						EGL14.EGL_TEXTURE_TARGET, EGL14.EGL_NO_TEXTURE,
						EGL14.EGL_TEXTURE_FORMAT, EGL14.EGL_NO_TEXTURE,
						EGL10.EGL_NONE
				};

		EGLSurface surface = egl.eglCreatePbufferSurface(display, eglConfig, surfaceAttrs);

		// GL calls need a current context on this thread, so this must come before loadTextures().
		egl.eglMakeCurrent(display, surface, surface, textureContext);

		loadTextures();

		// The textures stay with the caller's context; this thread's surface and context go.
		egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		egl.eglDestroySurface(display, surface);
		egl.eglDestroyContext(display, textureContext);
	}

	public static native void loadTextures();
}
