/*
 * A plain stand-in for Media3 Transformer's ExportResult, written from this project's callers, who read none of its
 * members: the stand-in Transformer hands one to its listeners.
 */
package androidx.media3.transformer;

public final class ExportResult {
    ExportResult() {}
}
