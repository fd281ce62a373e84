package net.dorlenix.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.dorlenix.error.Result;
import net.dorlenix.parser.Parser;
import net.dorlenix.parser.expression.CharPiece;
import net.dorlenix.parser.expression.ExpressionPiece;
import net.dorlenix.parser.expression.GroupPiece;
import net.dorlenix.parser.expression.NamePiece;
import net.dorlenix.parser.expression.PieceResult;
import net.dorlenix.parser.pattern.ParsePattern;
import net.dorlenix.parser.pattern.PatternResult;
import net.dorlenix.parser.pattern.Sentence;
import net.dorlenix.parser.util.FilePointer;
import net.dorlenix.parser.util.ParserException;

public class XML extends Sentence {
    private final String tagName;
    private final Map<String, String> attributes;
    private final List<XML> children;

    private XML(FilePointer ptr, String tagName, Map<String, String> attributes, List<XML> children) {
        super(ptr);
        this.tagName = tagName;
        this.attributes = attributes == null ? null : Collections.unmodifiableMap(attributes);
        this.children = children == null ? null : Collections.unmodifiableList(children);
    }

    @Override
    public String toString() {
        if (children == null) return Text.escape(tagName);
        if (tagName.isEmpty()) return children.stream().map(XML::toString).collect(Collectors.joining());
        return "<" + Stream.concat(
                Stream.of(Map.entry(tagName, "")), attributes.entrySet().stream())
                .map(a -> a.getValue().isEmpty() ? a.getKey() : (a.getKey() + "=\"" + Text.escape(a.getValue()) + "\""))
                .collect(Collectors.joining(" "))
                + (children.isEmpty()
                ? " />"
                : (">" + children.stream().map(XML::toString).collect(Collectors.joining()) + "</" + tagName + ">"));
    }

    public String tagName() {
        return tagName;
    }

    public boolean isTag() {
        return tag();
    }

    public boolean tag() {
        return children != null;
    }

    public Map<String, String> attributes() {
        return attributes;
    }

    public Optional<String> findAttribute(String key) {
        return Optional.ofNullable(attributes.get(key));
    }

    public int size() {
        return children == null ? 0 : children.size();
    }

    @Deprecated(since = "1.1.0")
    public List<XML> children() {
        return toList();
    }

    public List<XML> toList() {
        return children;
    }

    @Deprecated(since = "1.1.0")
    public Stream<XML> childStream() {
        return stream();
    }

    public Stream<XML> stream() {
        return children.stream();
    }

    @Deprecated(since = "1.1.0")
    public Stream<XML> filterChildren(String tag) {
        return filter(tag);
    }

    public Stream<XML> filter(String tag) {
        return stream().filter(XML::tag).filter(c -> c.tagName.equals(tag));
    }

    @Deprecated(since = "1.1.0")
    public Optional<XML> findChild(String... tag) {
        return find(tag);
    }

    public Optional<XML> find(String... tag) {
        Optional<XML> opt = Optional.of(this);
        for (String t : tag) {
            opt = opt.flatMap(c -> c.filter(t).findFirst());
        }
        return opt;
    }

    @Deprecated(since = "1.1.0")
    public String asText() {
        return textContent();
    }

    public String textContent() {
        return children == null ? tagName : children.stream().map(XML::textContent).collect(Collectors.joining());
    }

    public boolean isText() {
        return text();
    }

    public boolean text() {
        return children == null;
    }

    public static Result<XML, IOException> from(File xml) {
        return Result.tryGet(IOException.class, () -> parse(new Parser<XML>().readFrom(xml)));
    }

    public static Result<XML, IOException> from(InputStream xml) {
        return Result.tryGet(IOException.class, () -> parse(new Parser<XML>().readFrom(xml)));
    }

    public static Result<XML, IOException> from(String xml) {
        return Result.tryGet(IOException.class, () -> parse(new Parser<XML>().text(xml)));
    }

    private static XML parse(Parser<XML> xmlp) {
        final var currentTagGroupName = new AtomicReference<String>();
        return new XML(new FilePointer(xmlp.name(), 1, 1), "", Map.of(), xmlp
                .piece((c, ptr) -> c == '<', (c, ptr) -> new Tag(ptr))
                .piece((c, ptr) -> c != '<', (c, ptr) -> new Text(ptr))
                .group(l -> {
                    if (l instanceof OpenTag t) {
                        final String tag = currentTagGroupName.get();
                        if (tag != null) return tag.equals(t.tagName());
                        currentTagGroupName.set(t.tagName());
                        return true;
                    }
                    return false;
                }, r -> {
                    if (r instanceof CloseTag t) {
                        final String tag = currentTagGroupName.get();
                        if (tag.equals(t.tagName())) {
                            currentTagGroupName.set(null);
                            return true;
                        }
                        return false;
                    }
                    return false;
                }, (l, r, e) -> new GroupTag(((OpenTag)  l).pointer(), e, ((OpenTag) l).tagName(), ((OpenTag) l).attributes()))
                .pattern("tag", e -> {
                    if (e.get(0) instanceof GroupTag t) {
                        LinkedList<XML> res = ParsePattern.match(t.content(), xmlp.patterns());
                        return new PatternResult(1, new XML(t.pointer(), t.tagName(), t.attributes(), res));
                    }
                    return null;
                })
                .pattern("text", e -> {
                    if (e.get(0) instanceof Text t) {
                        return new PatternResult(1, new XML(t.pointer(), t.textContent(), null, null));
                    }
                    return null;
                })
                .build());
    }

    public static Map<String, String> parseAttributes(String attrString) {
        Parser<XMLAttribute> xmla = new Parser<>();
        return Map.ofEntries(xmla.text(attrString)
                .piece((c, ptr) -> c == '"' || c == '\'', (c, ptr) -> new StringAttribute(ptr))
                .piece((c, ptr) -> NamePiece.check(c, "-'()+,./:?;!*#@$_%"), (c, ptr) -> new NamePiece(ptr, "-'()+,./:?;!*#@$_%"))
                .piece((c, ptr) -> c == '=', (c, ptr) -> new EqualAttribute(ptr))
                .pattern("attribute", e -> {
                    if (e.get(0) instanceof NamePiece key) {
                        if (e.size() < 3 || !(e.get(1) instanceof EqualAttribute)) return new PatternResult(1,
                                new XMLAttribute(key.pointer(), key.name(), ""));
                        if (e.get(2) instanceof StringAttribute value) {
                            return new PatternResult(3, new XMLAttribute(key.pointer(), key.name(), value.content()));
                        }
                    }
                    return null;
                })
                .build().toArray(XMLAttribute[]::new)
        );
    }

    private static class Tag extends ExpressionPiece {
        private StringBuilder tagName;
        private StringBuilder attributes;
        private boolean start = false;
        private boolean closing = false;

        public Tag(FilePointer ptr) {
            super(ptr);
        }

        @Override
        public PieceResult read(char c, FilePointer ptr) {
            if (!start) {
                start = true;
                return PieceResult.CONTINUE;
            }
            if (c == '>') {
                return PieceResult.REPLACE_TAKE;
            }
            if (Character.isWhitespace(c) || (c == '/' && tagName != null)) {
                if (tagName != null && attributes == null) {
                    ParserException.ASSERT(!closing, ptr, "Invalid XML tag (</tag ...>)");
                    attributes = new StringBuilder();
                }
                if (attributes == null) return PieceResult.CONTINUE;
            }
            if (attributes != null) {
                attributes.append(c);
            } else if (tagName != null) {
                tagName.append(c);
            } else if (c == '/') {
                ParserException.ASSERT(!closing, ptr, "Invalid XML tag (<// start)");
                closing = true;
            } else {
                tagName = new StringBuilder().append(c);
            }
            return PieceResult.CONTINUE;
        }

        @Override
        public ExpressionPiece replace(FilePointer ptr) {
            ParserException.ASSERT(tagName != null && !tagName.isEmpty(), ptr, "Invalid XML tag (<>)");
            String tag = "" + tagName;
            if (tag.equals("?xml")) return null;
            if (closing) return new CloseTag(pointer(), tag);
            String attr = attributes == null ? "" : ("" + attributes).trim();
            int i = attr.lastIndexOf('/');
            if (i >= 0 && i == attr.length() - 1) {
                return new GroupTag(pointer(), List.of(), tag, parseAttributes(attr.substring(0, i)));
            }
            return new OpenTag(pointer(), tag, parseAttributes(attr));
        }
    }

    private static class GroupTag extends GroupPiece {
        private final String tagName;
        private final Map<String, String> attributes;

        public GroupTag(FilePointer ptr, List<ExpressionPiece> content, String tagName, Map<String, String> attributes) {
            super(ptr, content);
            this.tagName = tagName;
            this.attributes = attributes;
        }

        public String tagName() {
            return tagName;
        }

        public Map<String, String> attributes() {
            return attributes;
        }

        @Override
        public String toString() {
            return "<" + tagName + (attributes.isEmpty() ? "" : " ...") + ">" + content() + "</" + tagName + ">";
        }
    }

    private static class CloseTag extends ExpressionPiece {
        private final String tagName;

        public CloseTag(FilePointer ptr, String tagName) {
            super(ptr);
            this.tagName = tagName;
        }

        @Override
        public PieceResult read(char c, FilePointer ptr) {
            return PieceResult.LEAVE;
        }

        public String tagName() {
            return tagName;
        }

        @Override
        public String toString() {
            return "</" + tagName + ">";
        }
    }

    private static class OpenTag extends ExpressionPiece {
        private final String tagName;
        private final Map<String, String> attributes;

        public OpenTag(FilePointer ptr, String tagName, Map<String, String> attributes) {
            super(ptr);
            this.tagName = tagName;
            this.attributes = attributes;
        }

        @Override
        public PieceResult read(char c, FilePointer ptr) {
            return PieceResult.LEAVE;
        }

        public String tagName() {
            return tagName;
        }

        public Map<String, String> attributes() {
            return attributes;
        }

        @Override
        public String toString() {
            return "<" + tagName + (attributes.isEmpty() ? "" : " ...") + ">";
        }
    }

    private static class Text extends ExpressionPiece {
        private final StringBuilder content = new StringBuilder();

        public Text(FilePointer ptr) {
            super(ptr);
        }

        @Override
        public PieceResult read(char c, FilePointer ptr) {
            if (c == '\r') return PieceResult.CONTINUE;
            if (c == '<') return PieceResult.LEAVE;
            content.append(c == '\n' ? ' ' : c);
            return PieceResult.CONTINUE;
        }

        @Override
        public String toString() {
            return "" + content;
        }

        public String textContent() {
            return Text.unescape("" + this);
        }

        public static String unescape(String text) {
            StringBuilder res = new StringBuilder();
            StringBuilder entity = null;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (entity != null) {
                    if (c == ';') {
                        res.appendCodePoint(switch ("" + entity) {
                            case "amp" -> '&';
                            case "gt" -> '>';
                            case "lt" -> '<';
                            case "apos" -> '\'';
                            case "quot" -> '"';
                            default -> Text.codePoint("" + entity);
                        });
                        entity = null;
                    } else {
                        entity.append(c);
                    }
                } else if (c == '&') {
                    entity = new StringBuilder();
                } else {
                    res.append(c);
                }
            }
            if (entity != null) throw new IllegalArgumentException("Incomplete entity &" + entity);
            return "" + res;
        }

        public static int codePoint(String entity) {
            if (!entity.startsWith("#")) throw new IllegalArgumentException("Unknown entity &" + entity + ";");
            return entity.startsWith("#x") ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
        }

        public static String escape(String text) {
            StringBuilder str = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                str.append(switch (c) {
                    case '<' -> "&lt;";
                    case '>' -> "&gt;";
                    case '&' -> "&amp;";
                    case '"' -> "&quot;";
                    case '\'' -> "&apos;";
                    default -> c;
                });
            }
            return "" + str;
        }
    }

    private static class EqualAttribute extends CharPiece {
        public EqualAttribute(FilePointer ptr) {
            super(ptr, '=');
        }
    }

    private static class StringAttribute extends ExpressionPiece {
        private final StringBuilder content = new StringBuilder();
        private char start;
        private StringBuilder entity = null;

        public StringAttribute(FilePointer ptr) {
            super(ptr);
        }

        @Override
        public PieceResult read(char c, FilePointer ptr) {
            if (start == '\u0000') {
                start = c;
                return PieceResult.CONTINUE;
            }
            if (c == start) {
                ParserException.ASSERT(entity == null, ptr, "Incomplete entity &" + entity);
                return PieceResult.TAKE;
            }
            if (entity != null) {
                if (c == ';') {
                    content.appendCodePoint(switch ("" + entity) {
                        case "amp" -> '&';
                        case "gt" -> '>';
                        case "lt" -> '<';
                        case "apos" -> '\'';
                        case "quot" -> '"';
                        default -> Text.codePoint("" + entity);
                    });
                    entity = null;
                } else {
                    entity.append(c);
                }
            } else if (c == '&') {
                entity = new StringBuilder();
            } else {
                content.append(c);
            }
            return PieceResult.CONTINUE;
        }

        public String content() {
            return "" + content;
        }

        @Override
        public String toString() {
            return "\"" + Text.escape(content()) + "\"";
        }
    }

    private static class XMLAttribute extends Sentence implements Map.Entry<String, String> {
        private final String key;
        private final String value;

        public XMLAttribute(FilePointer ptr, String key, String value) {
            super(ptr);
            this.key = key;
            this.value = value;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String setValue(String value) {
            throw new UnsupportedOperationException("XMLAttribute is immutable");
        }
    }
}
