/*
 * JNA mirror of a native error, an int code plus a message, passed by value to OnErrorCallback and
 * by reference to the search and scan callbacks.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class FusiError extends Structure {

    public static class ByReference extends FusiError implements Structure.ByReference {}
    public static class ByValue extends FusiError implements Structure.ByValue {}

    public int code;
    public String message;

    @Override
    public List getFieldOrder() {
        return Arrays.asList("code", "message");
    }

}
