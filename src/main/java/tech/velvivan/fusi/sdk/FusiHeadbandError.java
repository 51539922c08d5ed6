package tech.velvivan.fusi.sdk;

/**
 * An error reported by the headband or its library: the device's code and its message.
 */
public class FusiHeadbandError extends Exception {
    /**
     * Set once by the constructor, the code never changes.
     */
    private final int code;

    public FusiHeadbandError(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
