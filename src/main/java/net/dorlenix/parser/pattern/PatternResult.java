package net.dorlenix.parser.pattern;

/** How many pieces a pattern used, and what it built of them. */
public record PatternResult(int length, Sentence sentence) {
}
