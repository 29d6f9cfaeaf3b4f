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
 * values (Properties, ArrayList, HashMap, Date, ...) and primitive arrays. A told class's other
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
        boolean isPrimitiveArray = name.length() == 2 && name.charAt(0) == '[';
        boolean isUtilClass = name.startsWith("java.util.") && name.indexOf('.', "java.util.".length()) == -1;
        if (!classNames.contains(name) && !isPrimitiveArray && !isUtilClass) {
            throw new InvalidClassException(name, "Unauthorized deserialization attempt");
        }
        return super.resolveClass(desc);
    }
}
