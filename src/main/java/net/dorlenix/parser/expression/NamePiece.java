/*
 * A run of letters, digits and the characters given in otherChars, gathered one character at a
 * time until a character outside that set arrives.
 */
package net.dorlenix.parser.expression;

import net.dorlenix.parser.util.FilePointer;

public class NamePiece extends ExpressionPiece {
    private final StringBuilder name = new StringBuilder();
    private final String otherChars;

    public NamePiece(FilePointer ptr, String otherChars) {
        super(ptr);
        this.otherChars = otherChars;
    }

    public static boolean check(char c, String otherChars) {
        // Letters and digits are judged by Character.isLetterOrDigit, so non-ASCII letters count
        // too.
        return Character.isLetterOrDigit(c) || otherChars.indexOf(c) >= 0;
    }

    @Override
    public PieceResult read(char c, FilePointer ptr) {
        // Returns LEAVE on the first character outside the set, so the parser reads that character
        // again as the start of the next piece. For example, with otherChars "-", the input "a-b
        // c" reads as "a-b".
        if (!check(c, otherChars)) return PieceResult.LEAVE;
        name.append(c);
        return PieceResult.CONTINUE;
    }

    public String name() {
        return "" + name;
    }

    @Override
    public String toString() {
        return name();
    }
}
