/*
 * Writes an XmlElement with its own toString and reads it back with fromXmlString. It checks that
 * the name, the attribute, the order of children and the text survive, and that elements without
 * text come back with null content.
 */
package com.ixvatro.common.xml.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

/** The profile files are read back into XmlElement trees through this parser. */
@RunWith(RobolectricTestRunner.class)
public class XmlElementParserTest {

    @Test
    public void readsBackTheTreeAnElementWrites() throws Exception {
        XmlElement fav = new XmlElement("favorite", "UTF-8");
        fav.setAttribute("pinned", "true");
        XmlElement name = new XmlElement("name", "UTF-8");
        // The ampersand checks that text goes out and back unchanged.
        name.setContent("Marktplatz & Rathaus");
        fav.addChild(name);
        fav.addChild(new XmlElement("id", "UTF-8"));

        XmlElement root = XmlElement.fromXmlString(new ByteArrayInputStream(fav.toString().getBytes("UTF-8")));

        assertEquals("favorite", root.getName());
        assertEquals("true", root.getAttributes().get("pinned"));
        // An element holding only children reads back with null content, as does the empty id
        // element below.
        assertNull(root.getContent());
        assertEquals(2, root.getChildren().size());
        assertEquals("Marktplatz & Rathaus", root.getChildren().get(0).getContent());
        assertEquals("id", root.getChildren().get(1).getName());
        assertNull(root.getChildren().get(1).getContent());
    }
}
