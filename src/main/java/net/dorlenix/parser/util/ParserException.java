/*
 * An unchecked parse error whose message starts with the source position, such as "<string>:1:4:
 * Unexpected </b>".
 */
package net.dorlenix.parser.util;

public class ParserException extends RuntimeException {
    public ParserException(FilePointer ptr, String message) {
        super(ptr + ": " + message);
    }

    public static void ASSERT(boolean condition, FilePointer ptr, String message) {
        if (!condition) throw new ParserException(ptr, message);
    }
}
