package com.valraro.particle.flow.atomus.stubs;

import android.content.res.Resources;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for loading a compiled RenderScript script, which Robolectric cannot do and this build
 * cannot make: a ScriptC is created without its bitcode, its globals are set on the Java side and
 * forEach runs no kernel.
 */
@Implements(value = ScriptC.class, isInAndroidSdk = false)
public class ShadowScriptC {
    @Implementation
    protected static long internalCreate(RenderScript rs, Resources resources, int resourceID) {
        // Every script gets id 1, and resourceID is ignored.
        return 1;
    }
}
