/*
 * Compiles GLSL shader source and links shaders into a GLES 2.0 program, returning 0 on any
 * failure so callers check a single value. Every call needs a current GL context on the calling
 * thread.
 */
package com.valraro.particle.flow.atomus;

import android.content.Context;
import android.opengl.GLES20;

public class ShaderUtils {
    /**
     * The attached shader objects are neither detached nor deleted here, so the caller still owns
     * them after linking.
     */
    static int createProgram(int vertexShaderId, int fragmentShaderId) {
        int programId = GLES20.glCreateProgram();
        if (programId == 0) {
            return 0;
        }
        GLES20.glAttachShader(programId, vertexShaderId);
        GLES20.glAttachShader(programId, fragmentShaderId);
        GLES20.glLinkProgram(programId);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // GL_LINK_STATUS is GL_TRUE on success, so any non-zero value means the link worked; on
        // failure the program is deleted and 0 is returned.
        if (linkStatus[0] != 0) {
            return programId;
        }
        GLES20.glDeleteProgram(programId);
        return 0;
    }

    /**
     * Reads the shader text from a raw resource with FileUtils, then compiles it through the
     * string overload.
     */
    static int createShader(Context context, int type, int shaderRawId) {
        return createShader(FileUtils.readTextFromRaw(context, shaderRawId), type);
    }

    static int createShader(String shaderText, int type) {
        int shaderId = GLES20.glCreateShader(type);
        if (shaderId == 0) {
            return 0;
        }
        GLES20.glShaderSource(shaderId, shaderText);
        GLES20.glCompileShader(shaderId);
        int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        // On a compile failure the info log is not read; the shader is deleted and 0 is returned.
        if (compileStatus[0] != 0) {
            return shaderId;
        }
        GLES20.glDeleteShader(shaderId);
        return 0;
    }
}
