/*
 * Draws one texture as a full-screen quad. createTexture makes a texture set up for the
 * GlProgram's target, draw binds a texture to unit 0 with the given texture matrix and renders a
 * four-vertex triangle strip, and release drops the program. The vertex and texture-coordinate
 * buffers are built once per drawer and reused by every draw. Every method issues GL calls, so a
 * GL context must be current on the calling thread.
 */
package com.rallaria.srp.screenrecord;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole viewport with a GlProgram.
 */
public class FrameDrawer {
    /**
     * Clip-space corners in strip order: bottom-left, bottom-right, top-left, top-right. The two
     * triangles this forms cover the viewport.
     */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Paired index by index with VERTICES, so the full 0..1 texture range maps onto the quad.
     */
    private static final float[] TEXTURE_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    public GlProgram program;
    private final FloatBuffer vertices = asBuffer(VERTICES);
    private final FloatBuffer textureCoords = asBuffer(TEXTURE_COORDS);

    public FrameDrawer(GlProgram program) {
        this.program = program;
    }

    private static FloatBuffer asBuffer(float[] values) {
        // GL reads client-side arrays from native memory, so the buffer is direct and in native
        // byte order. At 4 bytes per float, 8 floats take 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds to 0 after the put so glVertexAttribPointer starts reading at the first value.
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Creates a texture for the program's target, with linear filtering and edge clamping.
     */
    public int createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(program.textureTarget, textures[0]);
        GLES20.glTexParameteri(program.textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(program.textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(program.textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(program.textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    public void draw(int textureId, float[] texMatrix) {
        GLES20.glUseProgram(program.program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(program.textureTarget, textureId);
        GLES20.glUniformMatrix4fv(program.texMatrixLocation, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(program.positionLocation);
        // Two floats per vertex with a stride of 8 bytes (2 × 4), which matches the tightly packed
        // arrays.
        GLES20.glVertexAttribPointer(program.positionLocation, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(program.textureCoordLocation);
        GLES20.glVertexAttribPointer(program.textureCoordLocation, 2, GLES20.GL_FLOAT, false, 8, textureCoords);
        // Four strip vertices give two triangles: 0-1-2 and 1-2-3.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Drawing state is unbound afterwards so the next GL user starts from defaults.
        GLES20.glDisableVertexAttribArray(program.positionLocation);
        GLES20.glDisableVertexAttribArray(program.textureCoordLocation);
        GLES20.glBindTexture(program.textureTarget, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * With releaseProgram the GL program is deleted too; the context must be current.
     */
    public void release(boolean releaseProgram) {
        if (program != null && releaseProgram) {
            program.release();
        }
        // Without releaseProgram, only this reference is dropped and the GlProgram itself is not
        // deleted.
        program = null;
    }
}
