package com.telsavia.dc;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import app.video.mjpeg.EglHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The GL external texture and the SurfaceTexture the camera renders into. Each frame is drawn into
 * the encoder's EGL surface and, when a display surface is attached, into that one too.
 */
public class PreviewSurface {
    /** A full-screen quad as a triangle strip: x, y, then s, t. */
    static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    public final EglHelper egl;
    public int textureId;
    public SurfaceTexture surfaceTexture;
    public int program;
    public int positionHandle, texCoordHandle, mvpMatrixHandle, stMatrixHandle;
    public final float[] mvpMatrix = new float[16];
    public final float[] stMatrix = new float[16];
    public final FloatBuffer quad;

    public PreviewSurface(EglHelper egl) {
        this.egl = egl;
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    /** Makes the texture and its SurfaceTexture, whose new frames are told to listener. */
    public boolean setup(SurfaceTexture.OnFrameAvailableListener listener, int width, int height) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        if (!EglHelper.checkGlError("preview texture")) {
            return false;
        }
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setDefaultBufferSize(width, height);
        surfaceTexture.setOnFrameAvailableListener(listener);
        return true;
    }

    /** Builds the program that draws the texture. */
    public void open() {
        program = egl.createProgram();
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        stMatrixHandle = GLES20.glGetUniformLocation(program, "uSTMatrix");
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * Takes the camera's newest frame and draws it into the encoder's surface and, unless paused,
     * into the display's texture.
     */
    public void updatePreview(boolean paused, SurfaceTexture display) {
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(stMatrix);

        egl.makeCurrent();
        egl.applyViewport();
        draw();
        egl.swapWindowBuffers();

        if (paused || display == null) {
            return;
        }
        if (!egl.hasTextureSurface()) {
            egl.createTextureSurface(display);
        }
        if (egl.makeTextureCurrent()) {
            egl.applyAltViewport();
            draw();
            egl.swapTextureBuffers();
            egl.makeCurrent();
        }
    }

    public final void draw() {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        quad.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(positionHandle);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** Frees the SurfaceTexture, program and texture; safe to call again. */
    public void release() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
            textureId = 0;
        }
    }
}
