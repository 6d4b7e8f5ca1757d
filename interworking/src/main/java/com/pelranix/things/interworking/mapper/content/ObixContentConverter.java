/*
 * Converts a state map to an oBIX XML string and back. serialize builds a DOM tree through the
 * recursive element method and writes it out, and deserialize parses the text and rebuilds maps,
 * lists and scalars through the recursive value method. Type information lives only in the tag
 * names, so a round trip keeps maps, lists, booleans, ints and reals. Strings, enums and
 * characters all come back as strings, and beans come back as maps.
 */
package com.pelranix.things.interworking.mapper.content;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * oBIX content: the state is an obj whose children are str, int, real, bool, list and obj elements
 * named after their keys; nested maps and beans become obj, and null an obj with null="true".
 */
class ObixContentConverter implements ContentConverter {

    @Override
    public String serialize(Map<String, Object> state) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // The root gets no name, so for {"a": 5} the output is <obj><int name="a"
            // val="5"/></obj>.
            document.appendChild(element(document, null, state));
            StringWriter writer = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Without this the transformer would put an XML declaration before the content.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot serialize " + state, e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> deserialize(String content) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
            // A root that is not an obj makes the cast fail, and a root obj with null="true" gives
            // null. The cast failure is reported as IllegalArgumentException, like parse errors.
            return (Map<String, Object>) value(document.getDocumentElement());
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot deserialize " + content, e);
        }
    }

    @Override
    public String getMediaType() {
        return "application/obix+xml";
    }

    private Element element(Document document, String name, Object value) {
        Element element;
        // The checks run in order: Map is tested before Collection, and whole-number types before
        // Number. So a Double such as 1.5 becomes real while a Long becomes int.
        if (value == null) {
            element = document.createElement("obj");
            element.setAttribute("null", "true");
        } else if (value instanceof Map) {
            element = document.createElement("obj");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys go through String.valueOf, so non-string keys are written as their text.
                element.appendChild(element(document, String.valueOf(entry.getKey()), entry.getValue()));
            }
        } else if (value instanceof Collection) {
            element = document.createElement("list");
            for (Object item : (Collection<?>) value) {
                element.appendChild(element(document, null, item));
            }
        } else if (value instanceof Boolean) {
            element = typed(document, "bool", value);
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            element = typed(document, "int", value);
        } else if (value instanceof Number) {
            element = typed(document, "real", value);
        } else if (value instanceof CharSequence || value instanceof Enum || value instanceof Character) {
            element = typed(document, "str", value);
        } else {
            // A bean becomes an obj of its properties
            return element(document, name, ContentConverters.JSON_MAPPER.convertValue(value, Map.class));
        }
        if (name != null) {
            element.setAttribute("name", name);
        }
        return element;
    }

    private Element typed(Document document, String type, Object value) {
        Element element = document.createElement(type);
        element.setAttribute("val", value.toString());
        return element;
    }

    private Object value(Element element) {
        String value = element.getAttribute("val");
        switch (element.getTagName()) {
            case "bool":
                // Any text other than "true", in any case, gives false.
                return Boolean.valueOf(value);
            case "int":
                long number = Long.parseLong(value);
                // Narrows to Integer when the value fits: "5" gives Integer 5, while "3000000000"
                // gives Long because casting it to int changes it.
                return number == (int) number ? (Object) (int) number : (Object) number;
            case "real":
                return Double.valueOf(value);
            case "list":
                List<Object> list = new ArrayList<>();
                for (Element child : children(element)) {
                    list.add(value(child));
                }
                return list;
            case "obj":
                if ("true".equals(element.getAttribute("null"))) {
                    return null;
                }
                Map<String, Object> map = new LinkedHashMap<>();
                for (Element child : children(element)) {
                    // Children with the same name collapse into one key, and the last one wins.
                    map.put(child.getAttribute("name"), value(child));
                }
                return map;
            default:
                // Unknown tags, str among them, give the val text.
                return value;
        }
    }

    private List<Element> children(Element element) {
        List<Element> children = new ArrayList<>();
        // Only element nodes count, so whitespace text between elements is skipped.
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                children.add((Element) child);
            }
        }
        return children;
    }
}
