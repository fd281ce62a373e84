/*
 * A piece of one character. The character that created it is also the first one fed to read, and
 * TAKE ends the piece right there.
 */
package net.dorlenix.parser.expression;

import net.dorlenix.parser.util.FilePointer;

public class CharPiece extends ExpressionPiece {
    private final char c;

    public CharPiece(FilePointer ptr, char c) {
        super(ptr);
        this.c = c;
    }

    @Override
    public PieceResult read(char c, FilePointer ptr) {
        return PieceResult.TAKE;
    }

    @Override
    public String toString() {
        return "" + c;
    }
}
