/*
 * Tests the XML reader on strings, files and streams. It covers tree lookups, attribute maps, text
 * with entity and character references, writing a tree back out, and the parse errors with their
 * positions.
 */
package net.dorlenix.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.dorlenix.parser.util.ParserException;

class XMLTest {
    private static XML parse(String xml) throws IOException {
        // Unwraps the Result; a stored IOException is thrown here.
        return XML.from(xml).get();
    }

    @Test
    void parsesAString() throws IOException {
        XML root = parse("<?xml version=\"1.0\"?><a><b /><c>x &amp; &lt;y&gt;</c></a>");
        // The root holds only the a element, so the prolog does not count as a child.
        assertEquals(1, root.size());
        XML a = root.find("a").orElseThrow();
        assertEquals(List.of("b", "c"), a.stream().map(XML::tagName).toList());
        assertEquals(0, a.find("b").orElseThrow().size());
        // textContent joins the text of all descendants, with entities decoded.
        assertEquals("x & <y>", a.textContent());
        // Decimal and hex character references are decoded, and a code point above U+FFFF becomes
        // a surrogate pair.
        assertEquals("AB\uD83D\uDE00", parse("<p>&#65;&#x42;&#128512;</p>").find("p").orElseThrow().textContent());

        // Each name passed to find goes one level deeper, so nested tags with the same name are
        // told apart.
        assertEquals("in", parse("<a><a>in</a></a>").find("a", "a").orElseThrow().textContent());
        assertEquals("x", parse("<a><b><a>x</a></b></a>").find("a", "b", "a").orElseThrow().textContent());

        XML r = parse("<r><item name=\"first one\"/><br/><input disabled checked/></r>").find("r").orElseThrow();
        assertEquals(Map.of("name", "first one"), r.find("item").orElseThrow().attributes());
        assertEquals(0, r.find("br").orElseThrow().size());
        // Attributes with no value map to the empty string, and self-closing tags work with or
        // without a space before the slash.
        assertEquals(Map.of("disabled", "", "checked", ""), r.find("input").orElseThrow().attributes());
    }

    @Test
    void parsesAFile(@TempDir Path dir) throws IOException {
        File file = dir.resolve("doc.xml").toFile();
        Files.writeString(file.toPath(), "<doc>\n  <p>one</p>\n</doc>\n");
        assertEquals("one", XML.from(file).get().find("doc", "p").orElseThrow().textContent());

        // from does not throw for a missing file; the IOException waits in the Result until get is
        // called.
        var missing = XML.from(dir.resolve("missing.xml").toFile());
        assertThrows(IOException.class, missing::get);
    }

    @Test
    void parsesAnInputStream() throws IOException {
        var in = new ByteArrayInputStream("<p>café</p>".getBytes(StandardCharsets.UTF_8));
        // The bytes are read as UTF-8, so the é comes through intact.
        assertEquals("café", XML.from(in).get().find("p").orElseThrow().textContent());
    }

    @Test
    void walksATree() throws IOException {
        XML root = parse("<r><i k=\"1\">a</i><j /><i k=\"2\">b</i></r>");
        XML r = root.find("r").orElseThrow();
        // filter gives every child with the tag, in document order, skipping the j between them.
        assertEquals(List.of("1", "2"), r.filter("i").map(i -> i.findAttribute("k").orElseThrow()).toList());
        assertEquals(3, r.size());
        assertEquals("ab", r.textContent());
        XML i = r.find("i").orElseThrow();
        assertTrue(i.isTag());
        assertFalse(i.isText());
        // The text inside an element is a child node of its own.
        assertTrue(i.toList().get(0).isText());
        assertTrue(i.findAttribute("none").isEmpty());
        // A missing step anywhere in the path gives an empty result.
        assertTrue(root.find("r", "none", "i").isEmpty());
    }

    @Test
    void writesATreeBackOut() throws IOException {
        String written = "" + parse("<a><b k=\"x &amp; y\">&lt;t&gt;</b><c></c></a>");
        // Writing re-escapes the special characters, and an empty element comes out in the short
        // form.
        assertEquals("<a><b k=\"x &amp; y\">&lt;t&gt;</b><c /></a>", written);
        // The written form parses back to the same text.
        assertEquals(written, "" + parse(written));
    }

    @Test
    void parsesAttributes() {
        // Double and single quotes, runs of spaces, valueless names and references inside values
        // are all handled.
        assertEquals(Map.of("a", "1", "b", "", "c", "x\"y", "d", "A"), XML.parseAttributes("a=\"1\" b  c='x&quot;y' d=\"&#x41;\""));
    }

    @Test
    void reportsErrors() {
        // Each bad input is paired with the start of its message, position included. Here XML.from
        // itself throws, unlike the missing-file case.
        Map.of("<>", "<string>:1:2: Invalid XML tag (<>)",
                "<//a>", "<string>:1:3: Invalid XML tag (<// start)",
                "</a b>", "<string>:1:4: Invalid XML tag (</tag ...>)",
                "<r>\n <a>\n</r>", "<string>:2:2: Unexpected <a>",
                "<a></b></a>", "<string>:1:4: Unexpected </b>",
                "<a><b></a>", "<string>:1:4: Unexpected <b>").forEach((xml, message) ->
                assertTrue(assertThrows(ParserException.class, () -> XML.from(xml)).getMessage().startsWith(message), xml));
        // An unknown entity, in text or in an attribute value, is an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> XML.from("<a>&foo;</a>"));
        assertThrows(IllegalArgumentException.class, () -> XML.from("<a b=\"&foo;\"/>"));
    }
}
