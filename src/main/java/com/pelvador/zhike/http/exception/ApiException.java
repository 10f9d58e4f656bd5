package com.pelvador.zhike.http.exception;

/**
 * A failed request: the server's code and message, or a CustomException category. The display
 * message is the text meant for the user.
 */
public class ApiException extends RuntimeException {

    private final int code;

    private final String displayMessage;

    public ApiException(int code, String message) {
        this(code, message, message);
    }

    public ApiException(int code, String message, String displayMessage) {
        super(message);
        this.code = code;
        this.displayMessage = displayMessage;
    }

    public int getCode() {
        return code;
    }

    public String getDisplayMessage() {
        return displayMessage;
    }
}
