/*
 * Turns a source text into a list of built values in three passes. split feeds each character to
 * the piece being read, starting a new piece through the piece rules in order, and records each
 * piece's file position. group folds every open-to-close span into one group piece, one group kind
 * after another. ParsePattern.match then turns the grouped list into values. The rules are added
 * through the chained methods, and text or readFrom must run before build, because split reads
 * source.
 */
package net.dorlenix.parser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import net.dorlenix.parser.expression.ExpressionPiece;
import net.dorlenix.parser.expression.GroupPiece;
import net.dorlenix.parser.expression.PieceResult;
import net.dorlenix.parser.pattern.ParsePattern;
import net.dorlenix.parser.pattern.PatternResult;
import net.dorlenix.parser.util.FilePointer;
import net.dorlenix.parser.util.ParserException;

/**
 * Reads a source in three steps: splits it into pieces, forms groups of the pieces between an open and a close,
 * and matches the patterns on the grouped list.
 */
public class Parser<T> {
    /**
     * Piece rules in the order they were added; the first one whose check accepts a character
     * makes the new piece.
     */
    private final List<Piece> pieces = new ArrayList<>();
    /**
     * Group kinds, each applied by group over the whole list in turn.
     */
    private final List<Group> groups = new ArrayList<>();
    private final List<ParsePattern> patterns = new ArrayList<>();
    private String name;
    private String source;

    /** Makes the group piece of an open piece, a close piece and the grouped pieces between them. */
    @FunctionalInterface
    public interface GroupCreator {
        GroupPiece create(ExpressionPiece open, ExpressionPiece close, List<ExpressionPiece> content);
    }

    private record Piece(BiPredicate<Character, FilePointer> check, BiFunction<Character, FilePointer, ExpressionPiece> create) {
    }

    private record Group(Predicate<ExpressionPiece> open, Predicate<ExpressionPiece> close, GroupCreator create) {
    }

    public Parser<T> readFrom(File file) throws IOException {
        // Reads the whole file as UTF-8, and positions name the file by its path.
        return text(file.getPath(), Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public Parser<T> readFrom(InputStream in) throws IOException {
        // Stream bytes are decoded as UTF-8, and positions are labelled "<stream>".
        return text("<stream>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    public Parser<T> text(String text) {
        return text("<string>", text);
    }

    private Parser<T> text(String name, String text) {
        this.name = name;
        this.source = text;
        return this;
    }

    public String name() {
        return name;
    }

    public Parser<T> piece(BiPredicate<Character, FilePointer> check, BiFunction<Character, FilePointer, ExpressionPiece> create) {
        pieces.add(new Piece(check, create));
        return this;
    }

    public Parser<T> group(Predicate<ExpressionPiece> open, Predicate<ExpressionPiece> close, GroupCreator create) {
        groups.add(new Group(open, close, create));
        return this;
    }

    public Parser<T> pattern(String name, Function<List<ExpressionPiece>, PatternResult> matcher) {
        patterns.add(new ParsePattern(name, matcher));
        return this;
    }

    public List<ParsePattern> patterns() {
        return patterns;
    }

    public LinkedList<T> build() {
        return ParsePattern.match(group(split()), patterns);
    }

    private List<ExpressionPiece> split() {
        List<ExpressionPiece> res = new ArrayList<>();
        ExpressionPiece open = null;
        // Line and column are 1-based and give the position of the character being read; a newline
        // moves to column 1 of the next line.
        int line = 1;
        int column = 1;
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            FilePointer ptr = new FilePointer(name, line, column);
            // With no piece open, the character starts one; whitespace that no rule accepts leaves
            // open as null and is skipped.
            if (open == null) open = create(c, ptr);
            if (open != null) {
                PieceResult result = open.read(c, ptr);
                if (result == PieceResult.LEAVE) {
                    res.add(open);
                    open = null;
                    // A LEAVE character belongs to the next piece, so it is read again. The
                    // continue also skips the column step, so the re-read keeps the same position.
                    i--;
                    continue;
                }
                if (result != PieceResult.CONTINUE) {
                    // TAKE keeps the piece itself; REPLACE_TAKE stores what replace returns, and a
                    // null result drops the piece.
                    ExpressionPiece done = result == PieceResult.REPLACE_TAKE ? open.replace(ptr) : open;
                    if (done != null) res.add(done);
                    open = null;
                }
            }
            if (c == '\n') {
                line++;
                column = 1;
            } else {
                column++;
            }
        }
        // A piece still reading when the source ends, such as a name running to the last
        // character, is kept.
        if (open != null) res.add(open);
        return res;
    }

    private ExpressionPiece create(char c, FilePointer ptr) {
        for (Piece piece : pieces) {
            if (piece.check().test(c, ptr)) return piece.create().apply(c, ptr);
        }
        // A character that no rule accepts and that is not whitespace stops the parse with its
        // position.
        ParserException.ASSERT(Character.isWhitespace(c), ptr, "Unexpected '" + c + "'");
        return null;
    }

    /** Pairs each close with the nearest open before it, innermost first, and scans again after each group. */
    private List<ExpressionPiece> group(List<ExpressionPiece> list) {
        List<ExpressionPiece> res = new ArrayList<>(list);
        for (Group group : groups) {
            // Index of the latest open seen; a later open replaces an earlier one, so a close
            // pairs with the nearest open before it.
            int open = -1;
            for (int i = 0; i < res.size(); i++) {
                ExpressionPiece piece = res.get(i);
                if (group.open().test(piece)) {
                    open = i;
                } else if (open >= 0 && group.close().test(piece)) {
                    // The content is grouped recursively, and group copies its argument at the
                    // start, so the clear below does not empty the new group's content.
                    GroupPiece made = group.create().create(res.get(open), piece, group(res.subList(open + 1, i)));
                    res.subList(open, i + 1).clear();
                    res.add(open, made);
                    open = -1;
                    // Restarts the scan at index 0 after the loop increment. Example with open '<'
                    // and close '>': in < a < b > >, the inner < b > folds first into G, leaving <
                    // a G >, which then folds into one group. A close with no open before it, or
                    // an open with no close, stays in the list as it is.
                    i = -1;
                }
            }
        }
        return res;
    }
}
