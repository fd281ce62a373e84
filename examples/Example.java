/*
 * Reads the XML file given as the first argument, finds its library element, and prints the
 * library's name, each book's id, title and author, and the note's text. It then prints the whole
 * library element written back out as XML.
 */
import java.io.File;

import net.dorlenix.xml.XML;

/** Parses the XML file named on the command line and walks its tree. */
public class Example {
    public static void main(String[] args) throws Exception {
        XML library = XML.from(new File(args[0])).get().find("library").orElseThrow();
        System.out.println("Library: " + library.findAttribute("name").orElse("?"));
        library.filter("book").forEach(book -> System.out.println("Book " + book.findAttribute("id").orElse("?")
                + ": " + book.find("title").orElseThrow().textContent()
                + " by " + book.find("author").orElseThrow().textContent()));
        System.out.println("Note: " + library.find("note").map(XML::textContent).orElse(""));
        System.out.println(library);
    }
}
