/*
 * A plain stand-in for Media3 Effect's FrameDropEffect (androidx.media3:media3-effect, not served here), written from
 * this project's callers: only the members they call. The stand-in Transformer applies no effects.
 */
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class FrameDropEffect implements Effect {
    public static FrameDropEffect createDefaultFrameDropEffect(float targetFrameRate) {
        return new FrameDropEffect();
    }

    private FrameDropEffect() {}
}
