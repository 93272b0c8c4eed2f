/*
 * Builds a GLSL program from the ProgramType flags. The vertex shader passes positions through and
 * multiplies texture coordinates by uTexMatrix, flipping y first when yFlip is set. The fragment
 * shader samples, then swizzles, then gamma-corrects. The constructor compiles and links the
 * program and caches the attribute and uniform locations that FrameDrawer reads when drawing;
 * textureTarget is the bind target for every texture call. A GL context must be current, and
 * release deletes the program and sets the handle to -1.
 */
package com.rallaria.srp.screenrecord;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * A shader program that copies a texture onto the current surface. The type picks the source
 * (external OES or 2D), a BGRA swizzle, gamma correction from linear colours, and a vertical flip.
 */
public class GlProgram {

    /**
     * Among the listed constants, external is set only with bgra and yFlip both false.
     */
    public enum ProgramType {
        TEXTURE_EXT(true, false, false, false),
        TEXTURE_EXT_GAMMA_CORRECTION(true, false, true, false),
        TEXTURE_2D(false, false, false, false),
        TEXTURE_2D_YFLIP(false, false, false, true),
        TEXTURE_2D_GAMMA_CORRECTION(false, false, true, false),
        TEXTURE_2D_GAMMA_CORRECTION_YFLIP(false, false, true, true),
        TEXTURE_2D_BGRA(false, true, false, false),
        TEXTURE_2D_BGRA_YFLIP(false, true, false, true),
        TEXTURE_2D_BGRA_GAMMA_CORRECTION(false, true, true, false),
        TEXTURE_2D_BGRA_GAMMA_CORRECTION_YFLIP(false, true, true, true);

        public final boolean external;
        public final boolean bgra;
        public final boolean gamma;
        public final boolean yFlip;

        ProgramType(boolean external, boolean bgra, boolean gamma, boolean yFlip) {
            this.external = external;
            this.bgra = bgra;
            this.gamma = gamma;
            this.yFlip = yFlip;
        }
    }

    public final ProgramType type;
    public final int textureTarget;
    public int program;
    public int positionLocation;
    public int textureCoordLocation;
    public int texMatrixLocation;

    public GlProgram(ProgramType type) {
        this.type = type;
        // External textures need their own bind target and their own sampler type
        // (samplerExternalOES). The same target must be used for binding and for texture
        // parameters.
        textureTarget = type.external ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        // With yFlip, y becomes 1 − y before the matrix is applied. For example, coordinate (0, 0)
        // becomes (0, 1), turning the image upside down.
        String vertex = "uniform mat4 uTexMatrix;\n"
                + "attribute vec4 aPosition;\n"
                + "attribute vec4 aTextureCoord;\n"
                + "varying vec2 vTextureCoord;\n"
                + "void main() {\n"
                + "    gl_Position = aPosition;\n"
                + (type.yFlip
                ? "    vTextureCoord = (uTexMatrix * vec4(aTextureCoord.x, 1.0 - aTextureCoord.y, 0.0, 1.0)).xy;\n"
                : "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n")
                + "}\n";
        // The extension directive has to come before the other statements, so it is prepended
        // ahead of the precision line. Swizzling runs before gamma. The .bgra swizzle swaps red
        // and blue and leaves alpha as is. pow(x, 1/2.2) turns linear 0.5 into about 0.73.
        String fragment = (type.external ? "#extension GL_OES_EGL_image_external : require\n" : "")
                + "precision mediump float;\n"
                + "varying vec2 vTextureCoord;\n"
                + "uniform " + (type.external ? "samplerExternalOES" : "sampler2D") + " sTexture;\n"
                + "void main() {\n"
                + "    vec4 color = texture2D(sTexture, vTextureCoord);\n"
                + (type.bgra ? "    color = color.bgra;\n" : "")
                + (type.gamma ? "    color.rgb = pow(color.rgb, vec3(1.0 / 2.2));\n" : "")
                + "    gl_FragColor = color;\n"
                + "}\n";
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertex));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragment));
        GLES20.glLinkProgram(program);
        // Locations are read after linking; GL returns -1 for a name the linked program does not
        // have.
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        textureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
    }

    /**
     * Creates a shader of the given kind, sets its source, compiles it and returns the handle so
     * the constructor can attach it.
     */
    private static int loadShader(int kind, String source) {
        int shader = GLES20.glCreateShader(kind);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public void release() {
        GLES20.glDeleteProgram(program);
        // -1 marks this object as released.
        program = -1;
    }
}
