/*
 * Lists the play modes, each with an int that is sent to the particle script and a one-character
 * label for the mode view. The ints match declaration order, which ParticlesActivity relies on
 * when indexing values().
 */
package com.valraro.particle.flow.atomus;

import java.io.Serializable;

public enum PlayMode implements Serializable {
    MODE_AUTO_0(0, "A"),
    MODE_ATTRACT_1(1, "1"),
    MODE_RELEASE_ROTATE_2(2, "2"),
    MODE_RELEASE_STRAIGHT_3(3, "3"),
    MODE_RELEASE_BROWNIAN_4(4, "4");

    private int mModeIntValue;
    private String mModeStringValue;

    PlayMode(int modeValue, String stringValue) {
        mModeIntValue = modeValue;
        mModeStringValue = stringValue;
    }

    public String getModeStringValue() {
        return mModeStringValue;
    }

    public int getModeIntValue() {
        return mModeIntValue;
    }
}
