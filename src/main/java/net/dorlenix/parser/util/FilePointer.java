/*
 * A source name with 1-based line and column, printed as name:line:column, such as <string>:1:2.
 */
package net.dorlenix.parser.util;

public record FilePointer(String name, int line, int column) {
    @Override
    public String toString() {
        return name + ":" + line + ":" + column;
    }
}
