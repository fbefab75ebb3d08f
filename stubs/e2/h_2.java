// Stand-in for the in-house SVG library's parser (outside code that can't be had here): parses an element's svg
// tag into its objects, with the standard XML parser.
package e2;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgImageElement;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class h_2 {
    private final List<Object> objects = new ArrayList<>();

    /** Parses an svg tag; its root element is the one object. */
    public static h_2 g(String svg) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        h_2 parsed = new h_2();
        String name = root.getTagName().toLowerCase();
        parsed.objects.add(name.startsWith("text") ? new SVGTextareaElement(root) : new SvgImageElement(root));
        return parsed;
    }

    /** The parsed objects. */
    public List<Object> b() {
        return objects;
    }
}
