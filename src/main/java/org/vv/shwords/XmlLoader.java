package org.vv.shwords;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.vv.vo.Word;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the word data, org/vv/data/words.xml on the class path: sections with an id and a title,
 * each holding its words.
 */
public class XmlLoader {
    private static final String WORDS = "org/vv/data/words.xml";

    /**
     * Parses an XML resource of the class path and returns its root element.
     */
    public static Element read(String resource) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(XmlLoader.class.getClassLoader().getResourceAsStream(resource))
                    .getDocumentElement();
        } catch (SAXException | IOException | ParserConfigurationException e) {
            throw new IllegalStateException(resource, e);
        }
    }

    /**
     * Returns the section titles by section id, in file order.
     */
    public Map<String, String> readSections() {
        Map<String, String> sections = new LinkedHashMap<>();
        NodeList nodes = read(WORDS).getElementsByTagName("section");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element section = (Element) nodes.item(i);
            sections.put(section.getAttribute("id"), section.getAttribute("title"));
        }
        return sections;
    }

    /**
     * Returns the words of the section with this id, in file order.
     */
    public List<Word> readWords(String id) {
        List<Word> words = new ArrayList<>();
        NodeList sections = read(WORDS).getElementsByTagName("section");
        for (int i = 0; i < sections.getLength(); i++) {
            Element section = (Element) sections.item(i);
            if (!section.getAttribute("id").equals(id)) {
                continue;
            }
            NodeList nodes = section.getElementsByTagName("word");
            for (int j = 0; j < nodes.getLength(); j++) {
                Element word = (Element) nodes.item(j);
                words.add(new Word(word.getAttribute("sh"), word.getAttribute("ch"), word.getAttribute("sound")));
            }
        }
        return words;
    }
}
