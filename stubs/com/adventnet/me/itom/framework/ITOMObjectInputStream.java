// Stand-in for the product framework's ITOMObjectInputStream: an object stream that resolves only the classes it is told to.
package com.adventnet.me.itom.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Besides the classes it is told to, it accepts only the java.util containers that hold their
 * values (Properties, ArrayList, HashMap, Date, ...), primitive arrays and arrays of the accepted types. A told class's other
 * supertypes must be told too, as the callers do with Number for Integer. Any other class in the
 * stream is refused before it is loaded.
 */
public class ITOMObjectInputStream extends ObjectInputStream {

    private final List<String> classNames = new ArrayList<>();

    public ITOMObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    public void setClassName(String... classNames) {
        this.classNames.addAll(Arrays.asList(classNames));
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String name = desc.getName();
        if (!isAccepted(name)) {
            throw new InvalidClassException(name, "Unauthorized deserialization attempt");
        }
        return super.resolveClass(desc);
    }

    /** An array is accepted when its element type is: String and Object, which the stream holds by itself, among them. */
    private boolean isAccepted(String name) {
        if (name.startsWith("[")) {
            String element = name.replaceFirst("^\\[+", "");
            return element.length() == 1 || element.startsWith("L") && element.endsWith(";")
                    && isAccepted(element.substring(1, element.length() - 1));
        }
        boolean isUtilClass = name.startsWith("java.util.") && name.indexOf('.', "java.util.".length()) == -1;
        return classNames.contains(name) || isUtilClass || "java.lang.String".equals(name) || "java.lang.Object".equals(name);
    }
}
