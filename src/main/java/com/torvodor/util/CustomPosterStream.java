package com.torvodor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import sun.net.www.http.PosterOutputStream;

/**
 * This class essentially wraps the PosterOutputStream, so that the output can
 * be stored for processing later (after the post is completed).
 */
public class CustomPosterStream extends PosterOutputStream
{
    /**
     * Every write goes to both the wrapped stream and a private copy. The copy is never reset, so
     * getPostData returns everything written through this wrapper.
     */
    private PosterOutputStream implementation;
    private ByteArrayOutputStream out = null;

    /**
     * Creates the wrapper with the specified built in PosterOutputStream
     * @param out is the specific class to wrap
     */
    public CustomPosterStream(PosterOutputStream out)
    {
        implementation = out;
        
        // Initial capacity of 1024 bytes; the buffer grows as needed.
        this.out = new ByteArrayOutputStream(1024);
    }
    
    /**
     * Returns a copy of all bytes written through this wrapper.
     */
    public byte[] getPostData()
    {
        // Returns a new array on each call.
        return out.toByteArray();
    }

    /**
     * Write the specified byte to this byte array output stream.
     */
    public void write(int b)
    {
        // Writes to the copy first, then forwards to the wrapped stream.
        out.write(b);
        implementation.write(b);
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array 
     * starting at offset <code>off</code> to this byte array output stream.
     */
    public void write(byte b[], int off, int len)
    {
        out.write(b, off, len);
        implementation.write(b, off, len);
    }
    
    /**
     * Writes the complete contents of the buffer to
     * the specified output stream argument, as if by calling the output
     * stream's write method using <code>out.write(buf, 0, count)</code>.
     * 
     * @param out the output stream to which to write the data.
     * @exception IOException if an I/O error occurs.
     */
    public void writeTo(OutputStream out)
    throws IOException
    {
        // writeTo, reset, toByteArray and size delegate to the wrapped stream and ignore the copy.
        // After a reset, their results and getPostData can differ.
        implementation.writeTo(out);
    }
    
    /**
     * Resets the <code>count</code> field of the wrapped byte array output 
     * stream to zero, so that all currently accumulated output in the 
     * output stream is discarded. The output stream can be used again,
     * reusing the already allocated buffer space.
     */
    public void reset()
    {
        implementation.reset();
    }
    
    /**
     * Creates a newly allocated byte array. Its size is the current 
     * size of this output stream and the valid contents of the buffer 
     * have been copied into it.
     * 
     * @return the current contents of this output stream as a byte array.
     * @see java.io.ByteArrayOutputStream#size()
     */
    public byte[] toByteArray()
    {
        return implementation.toByteArray();
    }
    
    /**
     * Returns the current size of the buffer.
     * 
     * @return  the value of the <code>count</code> field, which is the number
     *          of valid bytes in this output stream.
     * @see java.io.ByteArrayOutputStream#count
     */
    public int size()
    {
        return implementation.size();
    }
    
    /**
     * Returns a description of this stream, prefixed to the wrapped stream's
     * string representation.
     * 
     * @return String describing this stream.
     */
    public String toString()
    {
        return "CustomOutputStream: " + implementation.toString();
    }

}
