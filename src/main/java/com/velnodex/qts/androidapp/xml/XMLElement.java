/*
 * Builds an XML element tree in memory, where each element keeps a name, optional text content,
 * attributes and child elements. toXmlString serialises the tree recursively into one string. The
 * collections are created on first use, so an element with nothing added prints as a self-closing
 * tag.
 */
package com.velnodex.qts.androidapp.xml;

import java.util.ArrayList;
import java.util.HashMap;

public class XMLElement {
    private String name;
    private String content;
    private HashMap<String, String> attributes;
    private ArrayList<XMLElement> children;

    public XMLElement(String name) {
        this.name = name;
    }

    public void addAttributeName(String name, String value) {
        if(attributes == null) {
            attributes = new HashMap<String, String>();
        }
        attributes.put(name, value);
    }

    public void addChild(XMLElement e) {
        if(children == null) {
            children = new ArrayList<XMLElement>();
        }
        children.add(e);
    }

    public String toXmlString() {
        String xml = "<" + name;
        if(attributes != null) {
            // Attribute order follows HashMap iteration, not the order in which the attributes
            // were added.
            for (String key : attributes.keySet()) {
                xml += " " + key + "=\"" + attributes.get(key) + "\"";
            }
        }

        // Any added child or set content, even an empty string, gives separate open and close tags
        // instead of "/>".
        if(children != null || content != null) {
            xml += ">";
        }
        else {
            xml += "/>";
        }

        if(children != null) {
            for (XMLElement e : children) {
                xml += e.toXmlString();
            }
        }
        // Content is written after all children.
        if(content != null) {
            xml += content;
        }
        if(children != null || content != null) {
            xml += "</" + name + ">";
        }
        return xml;
    }

    /**
     * Passing null returns the element to the self-closing form if it has no children.
     */
    public void setContent(String value) {
        content = value;
    }
}
