// Stand-in for the in-house SVG library's image element (outside code that can't be had here): an image, frame or
// point element of a signature field, over a DOM element.
package com.am.svg;

import org.w3c.dom.Element;

public class SvgImageElement extends SVGTextareaElement {
    public SvgImageElement(Element element) {
        super(element);
    }

    /** The element as an image. */
    public SvgImageElement x1() {
        return this;
    }

    /** The element as a frame. */
    public SvgImageElement w1() {
        return this;
    }

    /** The element as a point. */
    public SvgImageElement y1() {
        return this;
    }

    /** Sets the element's text. */
    public void o1(String text) {
        D1(text);
    }
}
