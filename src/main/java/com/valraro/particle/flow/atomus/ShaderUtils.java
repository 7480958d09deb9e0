package com.valraro.particle.flow.atomus;

import android.content.Context;
import android.opengl.GLES20;

public class ShaderUtils {
    /**
     * Links two compiled shader handles into a program; returns 0 when creation or linking fails,
     * so callers must check for 0.
     */
    static int createProgram(int i, int i2) {
        int glCreateProgram = GLES20.glCreateProgram();
        if (glCreateProgram == 0) {
            return 0;
        }
        GLES20.glAttachShader(glCreateProgram, i);
        GLES20.glAttachShader(glCreateProgram, i2);
        GLES20.glLinkProgram(glCreateProgram);
        int[] iArr = new int[1];
        // 35714 is GL_LINK_STATUS
        GLES20.glGetProgramiv(glCreateProgram, 35714, iArr, 0);
        if (iArr[0] != 0) {
            return glCreateProgram;
        }
        // A program that fails to link is deleted here, so no handle leaks; the attached shaders
        // are left for the caller.
        GLES20.glDeleteProgram(glCreateProgram);
        return 0;
    }

    static int createShader(Context context, int i, int i2) {
        return createShader(FileUtils.readTextFromRaw(context, i2), i);
    }

    /**
     * Compiles source for the given shader type; a failed compile deletes the shader and returns
     * 0, the same failure value as GL handle creation.
     */
    static int createShader(String str, int i) {
        int glCreateShader = GLES20.glCreateShader(i);
        if (glCreateShader == 0) {
            return 0;
        }
        GLES20.glShaderSource(glCreateShader, str);
        GLES20.glCompileShader(glCreateShader);
        int[] iArr = new int[1];
        // 35713 is GL_COMPILE_STATUS
        GLES20.glGetShaderiv(glCreateShader, 35713, iArr, 0);
        if (iArr[0] != 0) {
            return glCreateShader;
        }
        GLES20.glDeleteShader(glCreateShader);
        return 0;
    }
}
