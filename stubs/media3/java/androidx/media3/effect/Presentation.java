/*
 * A plain stand-in for Media3 Effect's Presentation (androidx.media3:media3-effect, not served here), written from
 * this project's callers: only the members they call. The stand-in Transformer applies no effects.
 */
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class Presentation implements Effect {
    public static Presentation createForShortSide(int shortSide) {
        return new Presentation();
    }

    private Presentation() {}
}
