package net.dorlenix.parser.pattern;

import net.dorlenix.parser.util.FilePointer;

/** What a pattern builds of the pieces that it matches. */
public abstract class Sentence {
    private final FilePointer pointer;

    protected Sentence(FilePointer ptr) {
        this.pointer = ptr;
    }

    public FilePointer pointer() {
        return pointer;
    }
}
