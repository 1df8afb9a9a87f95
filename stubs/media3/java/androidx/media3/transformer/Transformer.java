/*
 * A plain stand-in for Media3 Transformer (androidx.media3:media3-transformer, not served here), written from this
 * project's callers: only the members they call. It does no decoding, effects or encoding: start writes the output
 * from the input (a copy of the composition's first item) on a worker thread, and reports completion or an error to
 * the listeners on the looper that built the transformer. cancel stops the copy and removes the partial output; the
 * listeners are not called after it.
 */
package androidx.media3.transformer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class Transformer {

    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {}

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {}
    }

    public static final class Builder {
        private final Context context;
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setVideoMimeType(String mimeType) {
            return this;
        }

        public Builder setAudioMimeType(String mimeType) {
            return this;
        }

        public Builder setEncoderFactory(Codec.EncoderFactory encoderFactory) {
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            Looper looper = Looper.myLooper();
            return new Transformer(context, new ArrayList<>(listeners), looper != null ? looper : Looper.getMainLooper());
        }
    }

    private final Context context;
    private final List<Listener> listeners;
    private final Handler handler;
    private volatile boolean cancelled;
    private Thread worker;

    private Transformer(Context context, List<Listener> listeners, Looper looper) {
        this.context = context;
        this.listeners = listeners;
        this.handler = new Handler(looper);
    }

    public void start(Composition composition, String path) {
        if (worker != null) throw new IllegalStateException("There is already an export in progress.");
        Uri uri = composition.sequence.item.mediaItem.localConfiguration.uri;
        File out = new File(path);
        worker = new Thread(() -> {
            ExportException error = null;
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream os = new FileOutputStream(out)) {
                if (in == null) throw new IOException("no stream for " + uri);
                byte[] buf = new byte[65536];
                int n;
                while (!cancelled && (n = in.read(buf)) >= 0) os.write(buf, 0, n);
            } catch (IOException e) {
                error = new ExportException("copy of " + uri + " failed: " + e.getMessage(), e, "ERROR_CODE_IO_UNSPECIFIED");
            }
            if (cancelled) {
                out.delete();
                return;
            }
            ExportException failure = error;
            handler.post(() -> {
                if (cancelled) return;
                worker = null;
                for (Listener l : listeners) {
                    if (failure == null) l.onCompleted(composition, new ExportResult());
                    else l.onError(composition, new ExportResult(), failure);
                }
            });
        }, "Transformer");
        worker.start();
    }

    public void cancel() {
        cancelled = true;
        worker = null;
    }
}
