/*
 * Base of the pieces that split builds. Each keeps the position where it started and answers read
 * for every character fed to it; replace returns the piece itself unless overridden.
 */
package net.dorlenix.parser.expression;

import net.dorlenix.parser.util.FilePointer;

public abstract class ExpressionPiece {
    private final FilePointer pointer;

    protected ExpressionPiece(FilePointer ptr) {
        this.pointer = ptr;
    }

    public FilePointer pointer() {
        return pointer;
    }

    public abstract PieceResult read(char c, FilePointer ptr);

    public ExpressionPiece replace(FilePointer ptr) {
        return this;
    }
}
