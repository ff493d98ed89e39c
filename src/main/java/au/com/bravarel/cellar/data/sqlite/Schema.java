/*
 * Maps both type names and namespace names to Namespace objects, so one Namespace can sit under
 * several keys and values() returns the distinct set. A schema is either filled by hand through
 * put, or parsed from XML in which document elements declare a type and its namespace and nested
 * field elements add columns. The version is the database version, and updateTables hands an
 * upgrade to the UpgradeManager or, if there is none, calls addTables on each namespace.
 */
package au.com.bravarel.cellar.data.sqlite;

import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Schema extends HashMap<String, Namespace> {
    /**
     * Receives the old and new versions and the distinct namespaces.
     */
    public static interface UpgradeManager {
        public void updateTables(SQLiteDatabase db, int oldVersion, int newVersion, Collection<Namespace> namespaces);
    }
    
    private static final long serialVersionUID = 1L;
    public final int version;
    /**
     * A transient field is null after deserialization, which sends updateTables down the addTables
     * path.
     */
    private final transient UpgradeManager upgrader;
    
    public Schema(int version) {
        this(version, (UpgradeManager)null);
    }
    
    public Schema(int version, UpgradeManager upgrader) {
        this.version = version;
        this.upgrader = upgrader;
    }
    
    public Schema(int version, InputStream in) throws SAXException, IOException, ParserConfigurationException, FactoryConfigurationError {
        this(version, in, null);
    }
    
    public Schema(int version, InputStream in, UpgradeManager upgrader) throws SAXException, IOException, ParserConfigurationException, FactoryConfigurationError {
        this(version, upgrader);
        // Parsing runs inside the constructor. Namespaces only become visible once endDocument
        // runs.
        // Namespace-aware, so the handler's localName is filled in.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(in, new XMLHandler());
    }
    
    private class XMLHandler extends DefaultHandler {
        /**
         * The namespace that nested field elements are added to; endElement resets it to null at
         * each closing document tag.
         */
        private Namespace current = null;
        /**
         * Keyed by namespace name, so document elements that name the same namespace share one
         * Namespace and each adds its own type.
         */
        private Map<String, Namespace> namespaces = new HashMap<String, Namespace>();

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            if (localName.equals("document")) {
                // The name attribute is the document type, while the namespace attribute picks the
                // Namespace it is grouped into.
                String type = attributes.getValue("name");
                String name = attributes.getValue("namespace");
                current = namespaces.get(name);
                if (current == null) {
                     current = new Namespace(name);
                     namespaces.put(name, current);
                }
                current.addType(type);
            } else if (localName.equals("field")) {
                String field = attributes.getValue("name");
                Field.Type type = Field.Type.fromPythonName(attributes.getValue("type"));
                // Every field element needs a short attribute; only "yes", in any case, marks the
                // field for the short profile.
                boolean shortProfile = attributes.getValue("short").equalsIgnoreCase("yes");
                // A field element must sit inside a document element, since current is null
                // anywhere else.
                current.add(new Field(field, type, shortProfile));
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            if (localName.equals("document"))
                current = null;
        }
        
        @Override
        public void endDocument() throws SAXException {
            // Registers each parsed namespace under its name and all of its types.
            Schema.this.putAll(namespaces.values());
        }
    }
    
    public void updateTables(SQLiteDatabase db, int oldVersion) {
        if (upgrader == null) {
            for (Namespace n : values())
                n.addTables(db);
        } else
            upgrader.updateTables(db, oldVersion, version, values());
    }
    
    public Namespace put(Namespace n) {
        // Registers the namespace under each of its types and then under its own name, returning
        // whatever the name key held before.
        for (String type : n.getTypes())
            put(type, n);
        return put(n.name, n);
    }
    
    public void putAll(Collection<Namespace> ns) {
        for (Namespace n : ns)
            put(n);
    }
    
    @Override
    public Set<Namespace> values() {
        // The copy drops repeats caused by one namespace being stored under several keys, and
        // changes to it do not affect the map.
        return new HashSet<Namespace>(super.values());
    }
}
