package com.velnodex.qts.androidapp.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * PropertyFile encapsulates property files as either properties or configuration file.
 * The file is stored internally as a hash table with each property defined by key=value
 * just as properties would be.
 */

public abstract class PropertyFile extends Hashtable<String, String> {

    private static final long serialVersionUID = -1703431154010101109L;

    private final String DELIMITER = "=";

    /**
     * The default constructor
     */
    protected PropertyFile() { }

    /**
     * Inits the property file from the file provided.
     *
     * @param fileID the uri string of the configuration file
     * @throws PropertiesException when file has problems
     */
    protected void init(String fileID) throws PropertiesException {
        // fileID must be a file: URI string. A plain path makes URI or File throw, and that is
        // wrapped below.
        try {
            // get the file
            File file = new File(new URI(fileID));

            // create reader
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {

            String line;
            while ((line = reader.readLine()) != null) {
                // Strips all whitespace, including inside values: "name = a b" becomes key "name",
                // value "ab".
                line = line.replaceAll("\\s", "");
                // A line is a comment only when '#' is its first non-space character.
                if (line.startsWith("#"))
                    continue;

                // Limit 2 splits at the first '=', so values may contain '='. Lines without '='
                // are ignored, and a repeated key keeps its last value.
                String[] pair = line.split(DELIMITER, 2);
                if (pair.length == 2)
                    put(pair[0], pair[1]);
            }
            } finally {
                reader.close();
            }
        }
        catch (Exception ex) {
            // Every failure, including a malformed URI, surfaces as PropertiesException.
            throw new PropertiesException(ex.getMessage(), ex);
        }
    }

    /**
     * Writes property or configuration file out to a file.
     *
     * @param filePath the uri string of the target file
     * @throws PropertiesException when file has problems
     */
    protected void writeToFile(String filePath) throws PropertiesException {
        try {
            // create output stream
            FileOutputStream fileStream = new FileOutputStream(new File(new URI(filePath)));
            PrintStream ps = new PrintStream(fileStream);

            // Keys come out in hash table order, not file order; comments are not written back.
            Enumeration<String> keys = keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                String value = get(key);
                ps.println(key + "=" + value);
            }
            ps.close();
        }
        catch (Exception ex) {
            throw new PropertiesException(ex.getMessage(), ex);
        }

    }
}
