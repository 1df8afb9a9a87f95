/*
 * A plain stand-in for Media3 Transformer's EncoderSelector, written from this project's callers: only the members
 * they call. DEFAULT lists the device's encoders for a MIME type, from MediaCodecList.
 */
package androidx.media3.transformer;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import java.util.ArrayList;
import java.util.List;

public interface EncoderSelector {
    EncoderSelector DEFAULT = mimeType -> {
        List<MediaCodecInfo> found = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    found.add(info);
                    break;
                }
            }
        }
        return found;
    };

    List<MediaCodecInfo> selectEncoderInfos(String mimeType);
}
