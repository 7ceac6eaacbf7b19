package com.torvodor.viewer.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import sun.net.www.http.PosterOutputStream;

/**
 * Tees every written byte into a private in-memory copy as well as into the wrapped stream. All
 * other operations go to the wrapped stream only.
 */
public class CustomPosterStream extends PosterOutputStream {
	private PosterOutputStream implementation;

    public CustomPosterStream(PosterOutputStream out) {
        implementation = out;
        this.out = new ByteArrayOutputStream(1024);
    }

    /**
     * This initializer runs before the constructor body, so the buffer assigned in the constructor
     * is kept.
     */
    private ByteArrayOutputStream out = null;

    /**
     * Return the byte array containing the POST data.
     * @return a byte pointer to the output.
     */
    public byte[] getPostData() {
        return out.toByteArray();
    }

    /**
     * Write an unsigned byte to the stream.
     * @param b an <code>integer</code> specifying the byte to write.
     */
    @Override
    public void write(final int b) {
        out.write(b);
        implementation.write(b);
    }

    /**
     * Write a number of bytes to the stream.
     * @param b the buffer of data to write.
     * @param off the starting offset.
     * @param len the number of bytes to write.
     */
    @Override
    public void write(final byte[] b, final int off, final int len) {
        out.write(b, off, len);
        implementation.write(b, off, len);
    }

    /**
     * Writes the contents of the wrapped stream to the stream <code>out</code>.
     * @param out the output stream.
     * @exception java.io.IOException if any problem is encountered during
     *                                writing to the stream.
     */
    @Override
    public void writeTo(final OutputStream out) throws IOException {
    	// writeTo, toByteArray and size all report the wrapped stream's contents, not the private
    	// copy.
    	implementation.writeTo(out);
    }

    /**
     * Reset the wrapped stream.
     */
    @Override
    public void reset() {
    	implementation.reset();
    }

    /**
     * Return a copy of the data contained in the wrapped stream.
     * @return a byte array containing a copy of the contents of the wrapped stream.
     */
    @Override
    public byte[] toByteArray() {
        return implementation.toByteArray();
    }

    /**
     * Return the number of bytes contained in the wrapped stream.
     * @return an <code>integer</code> giving the number of bytes
     * contained in the wrapped stream.
     */
    @Override
    public int size() {
        return implementation.size();
    }

    /**
     * Return a <code>String</code> representation of the wrapped stream.
     * @return A <code>String</code> describing the wrapped stream.
     */
    @Override
    public String toString() {
        return "CustomOutputStream: " + implementation.toString();
    }
}
