/*
 * Holds an XML declaration's version and encoding plus an optional root element, and serialises
 * them as one string with the declaration first.
 */
package com.velnodex.qts.androidapp.xml;

public class XMLDocument {
    private String encoding;
    private String version;
    private XMLElement root;

    public XMLDocument(String version, String encode) {
        this.version = version;
        this.encoding = encode;
    }

    public void setRoot(XMLElement root) {
        this.root = root;
    }

    public String toXmlString() {
        // Without a root, only the declaration is returned.
        String xml = "<?xml version=\"" + version + "\" encoding=\"" + encoding + "\" ?>";
        if(root != null) {
            xml += root.toXmlString();
        }
        return xml;
    }
}
