/*
 * A plain stand-in for Media3 Transformer's ExportException, written from this project's callers: only the members
 * they call. The stand-in Transformer raises it when the input can't be read or the output can't be written.
 */
package androidx.media3.transformer;

public final class ExportException extends Exception {
    private final String errorCodeName;

    ExportException(String message, Throwable cause, String errorCodeName) {
        super(message, cause);
        this.errorCodeName = errorCodeName;
    }

    public String getErrorCodeName() {
        return errorCodeName;
    }
}
