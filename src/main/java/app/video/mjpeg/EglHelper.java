/*
 * Sets up EGL for OpenGL ES 2.0 video drawing: it creates a display, a context, a window or
 * offscreen surface, and an optional surface backed by a SurfaceTexture. It also builds a shader
 * program that samples an external OES texture, and it computes letterboxed viewports. initialize
 * must run before the bind, swap and program methods, and release tears everything down. The
 * surfaceLock semaphore is shared by makeTextureCurrent and releaseTextureSurface, so the texture
 * surface is not destroyed while it is being bound. The compute methods store rectangles in fields
 * that the matching apply methods pass to glViewport.
 */
package app.video.mjpeg;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class EglHelper {

  /**
   * Holds only EGL_NONE, an empty attribute list used for both window-surface creations.
   */
  public static int[] windowAttribs = { EGL14.EGL_NONE };

  /**
   * computeViewport swaps the video dimensions when this is set, while computeAltViewport swaps
   * the view dimensions instead.
   */
  public boolean flipDimensions = true; // Swap Width and Height

  public EGLDisplay eglDisplay;
  public EGLConfig eglConfig;
  public EGLContext eglContext;
  public EGLSurface windowSurface;
  public EGLSurface textureSurface;

  /**
   * Has a single permit, so at most one thread binds or destroys the texture surface at a time.
   */
  public Semaphore surfaceLock;

  public int viewportWidth;
  public int viewportHeight;
  public int viewportX;
  public int viewportY;
  public int altViewportWidth;
  public int altViewportHeight;
  public int altViewportX;
  public int altViewportY;

  /**
   * eglGetError reports the error of the calling thread's most recent EGL call, so this must run
   * right after the call being checked. It returns true when there is no error and logs the hex
   * code otherwise.
   */
  public static boolean checkEglError(String msg) {
    int error = EGL14.eglGetError();
    if (error != EGL14.EGL_SUCCESS) {
      DebugLog.error(msg + ": EGL14 error: 0x" + Integer.toHexString(error));
      return false;
    }
    return true;
  }

  public static boolean checkGlError(String msg) {
    int error = GLES20.glGetError();
    if (error != GLES20.GL_NO_ERROR) {
      DebugLog.error(msg + ": GLES20 error: 0x" + Integer.toHexString(error));
      return false;
    }
    return true;
  }

  public EglHelper() {
    eglConfig = null;
    eglDisplay = EGL14.EGL_NO_DISPLAY;
    eglContext = EGL14.EGL_NO_CONTEXT;
    windowSurface = EGL14.EGL_NO_SURFACE;
    textureSurface = EGL14.EGL_NO_SURFACE;
    surfaceLock = new Semaphore(1);
  }

  /**
   * Unbinds the context before destroying the surfaces and context. Because eglDisplay is reset at
   * the end, a second call skips all EGL work.
   */
  public void release() {
    if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
      EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
      if (windowSurface != EGL14.EGL_NO_SURFACE) {
        EGL14.eglDestroySurface(eglDisplay, windowSurface);
        windowSurface = EGL14.EGL_NO_SURFACE;
      }
      if (textureSurface != EGL14.EGL_NO_SURFACE) {
        EGL14.eglDestroySurface(eglDisplay, textureSurface);
        textureSurface = EGL14.EGL_NO_SURFACE;
      }
      EGL14.eglDestroyContext(eglDisplay, eglContext);
      EGL14.eglReleaseThread();
      EGL14.eglTerminate(eglDisplay);
    }
    eglDisplay = EGL14.EGL_NO_DISPLAY;
    eglContext = EGL14.EGL_NO_CONTEXT;
  }

  public void applyViewport() {
    GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
  }

  public void swapTextureBuffers() {
    EGL14.eglSwapBuffers(eglDisplay, textureSurface);
  }

  public void applyAltViewport() {
    GLES20.glViewport(altViewportX, altViewportY, altViewportWidth, altViewportHeight);
  }

  public void swapWindowBuffers() {
    EGL14.eglSwapBuffers(eglDisplay, windowSurface);
  }

  /**
   * Binds the window surface as both draw and read target, so drawing afterwards goes to the
   * window or pbuffer rather than the texture surface.
   */
  public void makeCurrent() {
    EGL14.eglMakeCurrent(eglDisplay, windowSurface, windowSurface, eglContext);
  }

  /**
   * Returns false when the display cannot be obtained or initialized, or when surface creation
   * throws. Otherwise it returns the EGL error state after the last surface step. With a null
   * surface, a 320x240 pbuffer stands in so the context still has something to bind to.
   */
  public boolean initialize(SurfaceTexture texture, Surface surface) {
    eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
      DebugLog.error("unable to get EGL14 display");
      return false;
    }

    // Initialize the Display connection.
    int[] version = new int[2];
    // The version array receives the major number at index 0 and the minor number at index 1. On
    // failure the display is reset so release does nothing.
    if (EGL14.eglInitialize(eglDisplay, version, 0, version, 1) == false) {
      eglDisplay = EGL14.EGL_NO_DISPLAY;
      DebugLog.error("unable to initialize EGL14");
      return false;
    }

    // use best-guess ES2 config
    int[] attrib_list = new int[] { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE };

    // Room for a single config, so the first match for 8-bit RGBA with ES2 rendering is the one
    // used.
    EGLConfig[] configs = new EGLConfig[1];
    int[] numConfigs = new int[1];
    EGL14.eglChooseConfig(eglDisplay, attrib_list, 0, configs, 0, configs.length, numConfigs, 0);
    checkEglError("eglChooseConfig");
    eglConfig = configs[0];

    // Create an OpenGL ES 2.0 context.
    int[] context_attrib_list = new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };

    eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, context_attrib_list, 0);
    checkEglError("eglCreateContext");

    try {
      if (surface != null) {
        windowSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, windowAttribs, 0);
      } else {
        windowSurface = createPbufferSurface(320, 240);
      }
      if (texture != null) {
        createTextureSurface(texture);
      }
    } catch (Exception e) {
      DebugLog.error(e.toString());
      return false;
    }
    // This check reflects only the last EGL call made, which is the window, pbuffer or texture
    // surface creation.
    return checkEglError("eglCreateWindowSurface");
  }

  /**
   * Binds the texture surface under the lock so releaseTextureSurface cannot destroy it mid-bind.
   * Returns false when no texture surface exists or the lock is not had within 20 ms.
   */
  public boolean makeTextureCurrent() {
    boolean isCurrent = false;
    try {
      // Waits at most 20 ms; an interrupt while waiting is also caught and returns false.
      if (!surfaceLock.tryAcquire(20, TimeUnit.MILLISECONDS)) {
        return false;
      }
    } catch (Exception e) {
      return false;
    }
    if (textureSurface != EGL14.EGL_NO_SURFACE) {
      try {
        EGL14.eglMakeCurrent(eglDisplay, textureSurface, textureSurface, eglContext);
        isCurrent = true;
      } catch (Exception e) {
        // ignore, return false
      }
    }
    // Reached on every path after a successful acquire, so the permit is always handed back.
    surfaceLock.release();
    return isCurrent;
  }

  /**
   * The rectangle keeps the video's aspect inside the view and centres it. Example with flipping
   * on: video 640x480 becomes 480x640, view 1080x1920; ratios 0.75 vs 0.5625 differ. Since
   * 480*1920 is not below 1080*640, width is 1080, height is 1080*640/480=1440, and y is
   * (1920-1440)/2=240.
   */
  public void computeViewport(int viewWidth, int viewHeight, int videoWidth, int videoHeight) {
    if (flipDimensions) {
      // swap video width/height
      int temp = videoWidth;
      videoWidth = videoHeight;
      videoHeight = temp;
    }

    // The 0.001 tolerance treats nearly equal aspect ratios as equal, which avoids a 1-pixel
    // border from rounding.
    if (Math.abs(((float) videoWidth / videoHeight) - ((float) viewWidth / viewHeight)) < 0.001f) {
      // dimensions match, no difference, just occupy the entire view
      viewportX = 0;
      viewportY = 0;
      viewportWidth = viewWidth;
      viewportHeight = viewHeight;
    } else {
      // Cross-multiplying compares the two aspect ratios without division. A true result means the
      // video is narrower than the view, so bars go left and right.
      if (videoWidth * viewHeight < viewWidth * videoHeight) {
        // use the full view height and center horizontally
        viewportHeight = viewHeight;
        viewportWidth = viewportHeight * videoWidth / videoHeight;
        viewportX = (viewWidth - viewportWidth) / 2;
        viewportY = 0;
      } else {
        // use the full view width and center vertically
        viewportWidth = viewWidth;
        viewportHeight = viewportWidth * videoHeight / videoWidth;
        viewportX = 0;
        viewportY = (viewHeight - viewportHeight) / 2;
      }
    }
  }

  /**
   * Any existing texture surface is released first, so a new one is created only when initialize
   * has already chosen eglConfig and texture is non-null.
   */
  public void createTextureSurface(SurfaceTexture texture) {
    releaseTextureSurface();
    if ((textureSurface == EGL14.EGL_NO_SURFACE) && (eglConfig != null) && (texture != null)) {
      textureSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, texture, windowAttribs, 0);
    }
  }

  public void releaseTextureSurface() {
    if (textureSurface != EGL14.EGL_NO_SURFACE) {
      // Blocks without timeout until a concurrent makeTextureCurrent returns the permit.
      surfaceLock.acquireUninterruptibly();
      EGL14.eglDestroySurface(eglDisplay, textureSurface);
      textureSurface = EGL14.EGL_NO_SURFACE;
      surfaceLock.release();
    }
  }

  public boolean hasTextureSurface() {
    return (textureSurface != EGL14.EGL_NO_SURFACE);
  }

  /**
   * Creates an offscreen surface of the given size, used when no window Surface is supplied.
   */
  public EGLSurface createPbufferSurface(int width, int height) {

    int[] attribs = { EGL14.EGL_WIDTH, width, // desired surface width
        EGL14.EGL_HEIGHT, height, // desired surface height
        EGL14.EGL_NONE };
    // create surface
    EGLSurface bufferSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, attribs, 0);
    if (bufferSurface == null) {
      throw new RuntimeException("bufferSurface failed");
    }
    return bufferSurface;
  }

  /**
   * Returns the shader handle, or 0 after deleting the shader when compilation fails. Callers
   * treat 0 as failure.
   */
  public final int compileShader(int shaderType, String source) {
    int shader = GLES20.glCreateShader(shaderType);

    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);

    int[] status = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
    if (status[0] == 0) {
      DebugLog.error("Could not compile shader " + shaderType);
      DebugLog.error("InfoLog: " + GLES20.glGetShaderInfoLog(shader));
      GLES20.glDeleteShader(shader);
      shader = 0;
    }

    return shader;
  }

  /**
   * Needs a current context. The vertex shader applies uMVPMatrix to positions and uSTMatrix to
   * texture coordinates, and the fragment shader samples an external OES texture. It returns 0 on
   * any compile, attach or link failure, deleting the program when one was created.
   */
  public int createProgram() {

    // @formatter:off
    String vertexShader = "uniform mat4 uMVPMatrix;\n" + 
        "uniform mat4 uSTMatrix;\n" + 
        "attribute vec4 aPosition;\n" + 
        "attribute vec4 aTextureCoord;\n" + 
        "varying vec2 vTextureCoord;\n" + 
        "void main() {\n" + 
        "    gl_Position = uMVPMatrix * aPosition;\n" + 
        "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"+ 
        "}\n";
    // @formatter:on
    int vertexShaderHandle = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
    if (vertexShaderHandle == 0) {
      return 0;
    }

    // @formatter:off
    String fragmentShader = "#extension GL_OES_EGL_image_external : require\n" + 
        "precision mediump float;\n" + 
        "varying vec2 vTextureCoord;\n" + 
        "uniform samplerExternalOES sTexture;\n" + 
        "void main() {\n" + 
        "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
        "}\n"; 
    // @formatter:on
    int fragmentShaderHandle = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
    if (fragmentShaderHandle == 0) {
      return 0;
    }

    int program = GLES20.glCreateProgram();
    if (program == 0) {
      DebugLog.error("Could not create program");
      return 0;
    }
    GLES20.glAttachShader(program, vertexShaderHandle);
    if (checkGlError("glAttachVertexShader") == false) {
      GLES20.glDeleteProgram(program);
      return 0;
    }
    GLES20.glAttachShader(program, fragmentShaderHandle);
    if (checkGlError("glAttachFragmentShader") == false) {
      GLES20.glDeleteProgram(program);
      return 0;
    }

    GLES20.glLinkProgram(program);
    int[] linkStatus = new int[1];
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
    if (linkStatus[0] != GLES20.GL_TRUE) {
      DebugLog.error("Could not link program:");
      DebugLog.error(GLES20.glGetProgramInfoLog(program));
      GLES20.glDeleteProgram(program);
      return 0;
    }
    return program;
  }

  /**
   * This is the inverse of computeViewport: it fits the view's aspect inside the video dimensions.
   * Example with flipping on: view 1080x1920 becomes 1920x1080, video 640x480. Since 1920*480 is
   * not below 640*1080, width is 640, height is 640*1080/1920=360, and y is (480-360)/2=60.
   */
  public void computeAltViewport(int viewWidth, int viewHeight, int videoWidth, int videoHeight) {
    if (flipDimensions) {
      // swap view width/height
      int temp = viewWidth;
      viewWidth = viewHeight;
      viewHeight = temp;
    }

    if (Math.abs(((float) viewWidth / viewHeight) - ((float) videoWidth / videoHeight)) < 0.001f) {
      // dimensions match, no difference, just occupy the entire view
      altViewportX = 0;
      altViewportY = 0;
      altViewportWidth = videoWidth;
      altViewportHeight = videoHeight;
    } else {
      // A true result means the view aspect is narrower than the video, so the rectangle takes the
      // full video height and is centred horizontally.
      if (viewWidth * videoHeight < videoWidth * viewHeight) {
        // scale to video height and center horizontally
        altViewportHeight = videoHeight;
        altViewportWidth = altViewportHeight * viewWidth / viewHeight;
        altViewportX = (videoWidth - altViewportWidth) / 2;
        altViewportY = 0;
      } else {
        // scale to video width and center vertically
        altViewportWidth = videoWidth;
        altViewportHeight = altViewportWidth * viewHeight / viewWidth;
        altViewportX = 0;
        altViewportY = (videoHeight - altViewportHeight) / 2;
      }
    }
  }

}
