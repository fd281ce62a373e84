package net.dorlenix.parser.expression;

import java.util.List;

import net.dorlenix.parser.util.FilePointer;

/** A finished piece that holds the pieces between a group's open and close. */
public class GroupPiece extends ExpressionPiece {
    private final List<ExpressionPiece> content;

    public GroupPiece(FilePointer ptr, List<ExpressionPiece> content) {
        super(ptr);
        this.content = content;
    }

    @Override
    public PieceResult read(char c, FilePointer ptr) {
        return PieceResult.LEAVE;
    }

    public List<ExpressionPiece> content() {
        return content;
    }
}
