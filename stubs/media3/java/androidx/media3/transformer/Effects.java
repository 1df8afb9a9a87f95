/*
 * A plain stand-in for Media3 Transformer's Effects, written from this project's callers: only the members they
 * call. The stand-in Transformer applies no effects.
 */
package androidx.media3.transformer;

import androidx.media3.common.Effect;
import androidx.media3.common.audio.AudioProcessor;
import java.util.List;

public final class Effects {
    public Effects(List<AudioProcessor> audioProcessors, List<Effect> videoEffects) {}
}
