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
 * A class in the stream is accepted when it is one of the given classes, a subtype of one (a List
 * allows its implementations) or a supertype of one (the stream names the superclasses of each
 * object, such as Hashtable for Properties). Any other class is refused before it is loaded.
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
        Class<?> streamClass = super.resolveClass(desc);
        for (String className : classNames) {
            Class<?> allowed = Class.forName(className, false, streamClass.getClassLoader() != null ? streamClass.getClassLoader() : ITOMObjectInputStream.class.getClassLoader());
            if (allowed.isAssignableFrom(streamClass) || streamClass.isAssignableFrom(allowed)) {
                return streamClass;
            }
        }
        throw new InvalidClassException(desc.getName(), "Unauthorized deserialization attempt");
    }
}
