package de.norlalin.htd.android.lib.network;

/**
 * An error reported by the server (or built from its response): the text and the numeric code,
 * 0 when the response had none.
 */
public class ErrorResponse {

    private final String message;
    private final int code;

    public ErrorResponse(String message) {
        this(message, 0);
    }

    public ErrorResponse(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorText() {
        return message;
    }

    public String getErrorMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public int getErrorCode() {
        return code;
    }
}
