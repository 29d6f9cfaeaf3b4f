/*
 * Converts any Java-serializable object to Base64 text and back, so a value can be kept as a
 * string. serializeObject writes the object with an ObjectOutputStream into a byte array and
 * encodes those bytes. deSerializeObject decodes the text and reads one object back, which works
 * only while a compatible version of that class is on the classpath. The two methods share only
 * the logger, and both report a failure by logging it and returning null instead of throwing.
 */
package com.calvodex.ads.fw.common.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

public class CacheUtil {
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Returns the Base64 text or null when writing fails, for example when an object in the
     * value's graph is not Serializable, since NotSerializableException is an IOException; a null
     * value throws NullPointerException from the getClass call in the log line, which is not
     * caught.
     */
    public static String serializeObject(Object value) {
        String serializedObject = "";
        ByteArrayOutputStream byteArrayOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            logger.log(Level.FINE,"Going to serialize value to string from "+value.getClass());
            byteArrayOutputStream = new ByteArrayOutputStream();
            objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(value);
            // Pushes data still buffered in the object stream into the byte array before its
            // contents are read and encoded.
            objectOutputStream.flush();
            serializedObject = Base64.encodeBase64String(byteArrayOutputStream.toByteArray());
            return serializedObject;
        } catch (IOException e) {
            logger.log(Level.SEVERE,"Exception while serializing object to string..",e);
            return null;
        } finally {
            // Close failures are only logged, so they cannot replace the value already returned
            // from the try block.
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    logger.log(Level.SEVERE,"Exception while closing ByteArrayOutputStream..",e);
                }
            }
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException e) {
                    logger.log(Level.SEVERE,"Exception while closing ObjectOutputStream..",e);
                }
            }
        }
    }

    /**
     * An empty string decodes to zero bytes, and the ObjectInputStream constructor then fails with
     * EOFException, so the method returns null.
     */
    public static Object deSerializeObject(String serializedObject) {
        byte[] bytes;
        ByteArrayInputStream byteArrayInputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            bytes = Base64.decodeBase64(serializedObject);
            byteArrayInputStream = new ByteArrayInputStream(bytes);
            objectInputStream = new ObjectInputStream(byteArrayInputStream);
            Object deSerializedObject = objectInputStream.readObject();
            logger.log(Level.FINE,"DeSerialized Object with data type : "+deSerializedObject.getClass()+": "+deSerializedObject);
            return deSerializedObject;
        } catch (ClassNotFoundException e) {
            logger.log(Level.SEVERE,"ClassNotFoundException while deSerializing String to object..",e);
            return null;
        } catch (IOException e) {
            // InvalidClassException reports a serialVersionUID mismatch with "local class
            // incompatible"; that case is logged with the exception text instead of a stack trace,
            // and both branches return null, so a stale value reads the same as a missing one.
            if(e.getMessage() != null && e.getMessage().contains("local class incompatible")){
                logger.log(Level.SEVERE,"IOException while deSerializing String to object."
                        + "This issue is harmless one,because due to version upgrade of class."+e);
            }else {
                logger.log(Level.SEVERE,"IOException while deSerializing String to object..",e);
            }
            return null;
        } finally {
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                } catch (IOException e) {
                    logger.log(Level.SEVERE,"Exception while closing ByteArrayInputStream..",e);
                }
            }
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                    logger.log(Level.SEVERE,"Exception while closing ObjectInputStream..",e);
                }
            }
        }
    }
}
