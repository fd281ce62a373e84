package net.dorlenix.parser.expression;

/** What a piece answers to each character fed to it. */
public enum PieceResult {
    /** The char is the piece's and it reads on. */
    CONTINUE,
    /** The char is the piece's and the piece is complete. */
    TAKE,
    /** The char is not the piece's: the piece is complete and the char starts the next piece. */
    LEAVE,
    /** The char is the piece's, the piece is complete, and its replace(ptr) stands in its place (null drops it). */
    REPLACE_TAKE
}
