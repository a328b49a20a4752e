package com.nokia.phone.ri.global.tools;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

public class Resource 
{

    private int id;

    private String type;

    private String name;

    private String comment;

    /**
     * Maps a locale string to its value. toString expects either a String or a byte[].
     */
    private Hashtable values;

    public Resource(int id, String type, String name, String comment) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.comment = comment;
        this.values = new Hashtable();
    }


    /**
     * Adds a value for the given locale to the resource.
     */
    public void addValue(String locale, Object value) {
        // A null or empty locale is stored under the key "EMPTY" as the root value. getValue and
        // hasValueFor map locales the same way, so all three must change together. A real locale
        // named "EMPTY" would share that entry.
        if (locale != null && locale.length() != 0)
            this.values.put(locale, value);
        else
            this.values.put("EMPTY", value);
    }

    /**
     * Gets the value of the resource for given locale.
     */
    public Object getValue(String locale) {
        Object result = null;

        if (locale != null && locale.length() != 0)
            result = this.values.get(locale);
        else
            result = this.values.get("EMPTY");

        return result;
    }

    /**
     * Get translation information of resource for given locale.
     *
     * @param locale The locale the resource is needed. ("" for default a.k.a
     * root resource)
     */
    public boolean hasValueFor(String locale) {
        boolean result = false;

        if (locale != null && locale.length() != 0)
            result = this.values.containsKey(locale);
        else
            result = this.values.containsKey("EMPTY");

        return result;
    }

    /**
     * Gets the comment of the resource.
     */
    public String getComment() {
        return (this.comment);
    }

    /**
     * Gets the ID of the resource.
     */
    public int getId() {
        return (this.id);
    }

    /**
     * Gets the name of the resource.
     */
    public String getName() {
        return (this.name);
    }

    /**
     * Gets the type of the resource.
     */
    public String getType() {
        return (this.type);
    }

    /**
     * Gets the locales of the resource.
     */
    public Set getLocales() {
        // Returns the Hashtable's key view, so it shows later additions. The root value appears
        // under "EMPTY".
        return (this.values.keySet());
    }

    /**
     * Converts the resource data into the string.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(64);
        sb.append("Resource(id = ").append(id).append(",type=\"").append(type)
          .append("\",name=\"").append(name).append("\",");
        sb.append("comment=\"").append(comment).append("\",");
        sb.append("values=(");
        // Hashtable gives no key order. Values that are neither a String nor a byte[] print as the
        // key only.
        for (Enumeration keys = this.values.keys(); keys.hasMoreElements();) {
            String key = (String)keys.nextElement();
            sb.append(key).append("=");
            Object value = this.values.get(key);
            if (value instanceof String) {
                sb.append("\"").append((String)value).append("\"");
            } else if (value instanceof byte[]) {
                sb.append("byte[]");
            }
            sb.append(" ");
        }
        sb.append(")");
        sb.append(")");
        return sb.toString();
    }
}
