package velveto;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.apache.log4j.Logger;

/**
 * MediaCodec 의 입력 Surface 를 EGL 창 surface 로 감싼다.
 * 생성한 스레드의 현재 EGL context 와 텍스처를 공유하므로, 화면을 그리는 GL 스레드에서 만들어야 한다.
 * makeCurrent() 로 인코더 surface 에 그리고, swapBuffers() 로 프레임을 인코더에 넘긴 뒤 이전 surface 로 돌아간다.
 */
public class InputSurface {
    private static final Logger LOG = Logger.getLogger(InputSurface.class);
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final Surface surface;
    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface eglSurface;

    // makeCurrent() 이전의 EGL 상태 (화면)
    private EGLDisplay savedDisplay;
    private EGLSurface savedDraw;
    private EGLSurface savedRead;
    private EGLContext savedContext;

    public InputSurface(Surface surface) {
        if (surface == null) {
            throw new NullPointerException("surface is null.");
        }
        this.surface = surface;

        EGLContext shared = EGL14.eglGetCurrentContext();
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }

        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }

        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        context = EGL14.eglCreateContext(display, configs[0],
                shared != null ? shared : EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        checkEglError("eglCreateContext");

        int[] surfaceAttribs = {EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, surfaceAttribs, 0);
        checkEglError("eglCreateWindowSurface");
    }

    public void makeCurrent() {
        savedDisplay = EGL14.eglGetCurrentDisplay();
        savedDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        savedRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        savedContext = EGL14.eglGetCurrentContext();
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public boolean swapBuffers() {
        boolean result = EGL14.eglSwapBuffers(display, eglSurface);
        if (savedContext != null && savedContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglMakeCurrent(savedDisplay, savedDraw, savedRead, savedContext);
        }
        savedContext = null;
        return result;
    }

    /**
     * @param nsecs nano second.
     */
    public void setPresentationTime(long nsecs) {
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, nsecs);
    }

    public void release() {
        if (display != null && display != EGL14.EGL_NO_DISPLAY) {
            if (EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW).equals(eglSurface)) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            }
            EGL14.eglDestroySurface(display, eglSurface);
            EGL14.eglDestroyContext(display, context);
        }
        surface.release();
        display = null;
        context = null;
        eglSurface = null;
        LOG.debug("input surface released.");
    }

    private void checkEglError(String msg) {
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }
}
