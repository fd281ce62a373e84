/*
 * Matches the grouped pieces from left to right. At each place the patterns are tried in order on
 * the remaining pieces, and the first non-null result adds its sentence and moves on by its
 * length.
 */
package net.dorlenix.parser.pattern;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.dorlenix.parser.expression.ExpressionPiece;
import net.dorlenix.parser.util.ParserException;

/** A named pattern: given the pieces from one place on, it answers what it builds there, or null. */
public record ParsePattern(String name, Function<List<ExpressionPiece>, PatternResult> matcher) {
    @SuppressWarnings("unchecked")
    public static <T> LinkedList<T> match(List<ExpressionPiece> pieces, List<ParsePattern> patterns) {
        LinkedList<T> res = new LinkedList<>();
        int i = 0;
        while (i < pieces.size()) {
            List<ExpressionPiece> rest = pieces.subList(i, pieces.size());
            // The stream is lazy, so patterns after the first match are not applied. If none
            // matches, the error names the first remaining piece and every pattern name, joined
            // with " or ".
            PatternResult result = patterns.stream().map(p -> p.matcher().apply(rest)).filter(Objects::nonNull)
                    .findFirst().orElseThrow(() -> new ParserException(rest.get(0).pointer(), "Unexpected " + rest.get(0)
                            + ", expected " + patterns.stream().map(ParsePattern::name).collect(Collectors.joining(" or "))));
            // The cast to T is unchecked, so a wrong sentence type fails only where the list's
            // elements are used.
            res.add((T) result.sentence());
            i += result.length();
        }
        return res;
    }
}
