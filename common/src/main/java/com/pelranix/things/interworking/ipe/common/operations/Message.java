package com.pelranix.things.interworking.ipe.common.operations;

/**
 * The JSON answer of an operation: whether it succeeded, and what it says.
 */
public class Message {

    private final boolean success;
    private final String message;

    public Message(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
