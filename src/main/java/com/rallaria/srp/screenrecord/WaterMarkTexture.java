/*
 * Loads the watermark bitmap named by config 100018 into a GL texture once, in the constructor,
 * with its size clamped to the frame. draw reads the offsets again on every call and narrows the
 * viewport to the icon's rectangle. It blends the icon over the frame with source alpha, then
 * restores the full viewport. release deletes the texture and the drawer; when no icon loaded,
 * drawer stays null and both draw and release do nothing.
 */
package com.rallaria.srp.screenrecord;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.io.InputStream;

/**
 * Blends the watermark icon set by setWatermark (config 100018: a drawable or asset name) over the
 * frame, at the offsets 100019/100020 given as fractions of the frame from its top left. Without an
 * icon it draws nothing. It must be created and used on the GL thread.
 */
public class WaterMarkTexture {
    public final int width;
    public final int height;
    public FrameDrawer drawer;
    public int textureId;
    public int iconWidth;
    public int iconHeight;
    public final float[] matrix = new float[16];

    public WaterMarkTexture(int width, int height) {
        this.width = width;
        this.height = height;
        Matrix.setIdentityM(matrix, 0);
        Bitmap icon = loadIcon(ConfigCache.getString(100018));
        if (icon == null) {
            return;
        }
        // Clamped so the icon's viewport never exceeds the frame size.
        iconWidth = Math.min(icon.getWidth(), width);
        iconHeight = Math.min(icon.getHeight(), height);
        drawer = new FrameDrawer(new GlProgram(GlProgram.ProgramType.TEXTURE_2D_YFLIP));
        textureId = drawer.createTexture();
        // texImage2D copies the pixels into GL, so the bitmap can be recycled right after.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, icon, 0);
        icon.recycle();
    }

    private static Bitmap loadIcon(String name) {
        if (name.isEmpty()) {
            return null;
        }
        Context context = AppContext.getAppContext();
        // A drawable with this name wins; otherwise the name is tried as an asset path, and any
        // failure there gives null.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id != 0) {
            return BitmapFactory.decodeResource(context.getResources(), id);
        }
        try (InputStream in = context.getAssets().open(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    public void draw() {
        if (drawer == null) {
            return;
        }
        int x = (int) (ConfigCache.getFloat(100019, 0f) * width);
        // The GL viewport origin is bottom left, so the top offset is flipped: height 1080, icon
        // 100 and offset 0.1 give y = 1080 - 100 - 108 = 872.
        int y = height - iconHeight - (int) (ConfigCache.getFloat(100020, 0f) * height);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glViewport(x, y, iconWidth, iconHeight);
        drawer.draw(textureId, matrix);
        // Restores the full-frame viewport for whatever is drawn next.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public void release() {
        if (drawer != null) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            drawer.release(true);
            drawer = null;
        }
    }
}
