/*
 * Wraps one message as a numeric id, a file offset and a byte payload, and converts messages to
 * and from Java serialized bytes. deSerializeObject pulls a length-prefixed block from a stream
 * through readBytesFromStream and reads a PPMObject from it, while serializeObject writes any
 * object with no prefix. setBytes and getObject nest a second serialized object inside the
 * payload, so one message can carry a Properties table. Failures print the stack trace and give
 * null.
 */
package com.calvodex.itom.upgrade.handlers;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PPMObject implements Serializable {
	
	/**
	 * Kept fixed so bytes written on one side still deserialize on the other while the class shape
	 * stays compatible.
	 */
	private static final long serialVersionUID = 1306512986245185112L;
	
	private int id;
	/**
	 * Byte offset into the file being sent; PPMProvider reads it from next-frame requests.
	 */
	private long filePosition;
	/**
	 * Holds either the raw bytes of one frame or a nested object written by setBytes.
	 */
	private byte[] data;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public long getFilePosition() {
		return filePosition;
	}
	
	public void setFilePosition(long filePosition) {
		this.filePosition = filePosition;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}
	
	/**
	 * Method to deserialize incoming stream and get the ppmObject for further process
	 * @param is
	 */
	public static PPMObject deSerializeObject(InputStream is) {
		
		ITOMObjectInputStream ios = null;
		ByteArrayInputStream bis = null;
		PPMObject ppmObject = null;
		
		try {
			
			byte[] data = readBytesFromStream(is);
			if (data == null) {
				return null;
			}
			
			bis = new ByteArrayInputStream(data);
			ios = new ITOMObjectInputStream(bis);
			ios.setClassName("com.calvodex.itom.upgrade.handlers.PPMObject");
			
			// A stream holding another type throws ClassCastException, which this catch does not
			// handle.
			ppmObject = (PPMObject)ios.readObject();
			
		} catch (IOException | ClassNotFoundException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (ios != null) {
					ios.close();
				}
				
			} catch (Exception excp) { }
			
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (Exception excp) { }
		}
		return ppmObject;
	}
	
	/**
	 * Method to serialize the object and return the byte array
	 * @param ppmObject
	 */
	public static byte[] serializeObject(Object ppmObject) {
		
		ObjectOutputStream oop = null;
		ByteArrayOutputStream baos = null;
		
		try {
			baos = new ByteArrayOutputStream();
			oop = new ObjectOutputStream(baos);
			oop.writeObject(ppmObject);
			oop.flush();
			// Plain Java serialization with no length prefix; a null argument still yields a valid
			// encoding of null.
			return baos.toByteArray();
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		} finally {
			try {
				if (oop != null) {
					oop.close();
				}
			} catch (Exception excp) { }
			
			try {
				if (baos != null)
					baos.close();
			} catch (Exception excp) { }
		}
	}
	
	/**
	 * Method to read the Bytes from the socket/stream
	 * @param is
	 */
	private static byte[] readBytesFromStream (InputStream is) {
	
    	BufferedInputStream bis = null;
    	DataInputStream ois = null;
    	byte[] data = null;
    	
    	try {
    		
    		bis = new BufferedInputStream(is);
    		ByteArrayOutputStream bos = new ByteArrayOutputStream();
    		byte[] buffer = new byte[4096];
    		int bytesRead = 0;    		
    		// Reads to end of stream, so for a socket this returns only after the sender finishes
    		// its output.
    		while ((bytesRead = bis.read(buffer, 0, buffer.length)) > 0) {
    			bos.write(buffer, 0, bytesRead);
    		}
    		
    		ois = new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
    		// The first four bytes are a big-endian length; bytes 0,0,0,5 followed by six more
    		// give a five-byte payload and the sixth trailing byte is ignored.
    		int length = ois.readInt();
    		// A negative length, or one larger than what follows the prefix, makes the method
    		// return null.
    		if (length < 0 || length > ois.available()) {
    			throw new IOException("Invalid data length : " + length);//NO I18N
    		}
    		data = new byte[length];
    		ois.readFully(data, 0, length);
    	} catch (Exception excp) {
    		excp.printStackTrace();
    	} finally {
    		try {
    			if (bis != null) {
    				bis.close();
    			}
    		} catch (Exception excp) { }
    		
    		try {
    			if (ois != null) {
    				ois.close();
    			}
    		} catch (Exception excp) { }
    	}    	
    	return data;
	}
	
	/**
	 * Method to set the bytes for the PPM object
	 * @param incomingObject
	 */
	public void setBytes(Object incomingObject) {
		
		ObjectOutputStream oos = null;
        byte[] barr = null;
        
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();) {
			oos = new ObjectOutputStream(baos);
            oos.writeObject(incomingObject);
            oos.flush();
            barr = baos.toByteArray();
            baos.reset();
            
		} catch (IOException ex) {
			ex.printStackTrace();
		}  finally{
	        try {
				oos.close();
			} catch (IOException e) { }
		}
		// On a serialization failure barr is still null, so the payload is cleared rather than
		// left at its old value.
		this.data = barr;
	}
	
	
	/**
	 * Method to get the object from the bytes
	 */
	public Object getObject() {
		
		ITOMObjectInputStream ois = null;
		
		try {
			// data must be set; a null array throws NullPointerException, which is not caught
			// here.
			ois = new ITOMObjectInputStream(new ByteArrayInputStream(this.data));
			ois.setClassName("com.calvodex.itom.upgrade.handlers.PPMObject");
			return ois.readObject();
			
		} catch (IOException | ClassNotFoundException ex) {
			ex.printStackTrace();
		} finally{
	        try {
	        	if (ois != null)
	        		ois.close();
			} catch (IOException e) { }
		}
		return null;
	}
	
}
