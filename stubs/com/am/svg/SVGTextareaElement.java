// Stand-in for the in-house SVG library's text element (outside code that can't be had here): a text or textarea
// element of a signature field, over a DOM element, written back as an svg tag.
package com.am.svg;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class SVGTextareaElement {
    private final Element element;

    public String id;

    public SVGTextareaElement(Element element) {
        this.element = element;
        this.id = element.getAttribute("id");
    }

    /** The element as a text. */
    public SVGTextareaElement U1() {
        return this;
    }

    /** The element as a textarea. */
    public SVGTextareaElement S1() {
        return this;
    }

    /** The element's text. */
    public String e1() {
        return element.getTextContent();
    }

    /** Sets the element's text. */
    public void D1(String text) {
        element.setTextContent(text);
    }

    /** The element written back as an svg tag. */
    public String N0() {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
