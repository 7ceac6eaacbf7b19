package com.torvodor.client.imaging;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that gets its values from a NativeByteArray.
 */
public class NativeByteArrayInputStream extends InputStream {
  /**
   * The stream shares argSource; it takes no reference of its own.
   */
  NativeByteArray source_ = null;
  int currentIndex_ = 0;
  int markedIndex_ = 0;
  /**
   * When true, close releases one reference on source_ for the caller.
   */
  boolean freeNativeMemOnClose_ = false;
  boolean closed_ = false;
  /**
   * This class needs a native memory source
   */
  private NativeByteArrayInputStream(){

  }
  /**
   * This class needs a native memory byte[]
   * @param argSource The source of the native memory
   * @param argFreeNativeMemOnClose If true, then when the close method is called, the
   * releaseReference method will be called on the supplied NativeByteArray
   */
  public NativeByteArrayInputStream(NativeByteArray argSource, boolean argFreeNativeMemOnClose) {
    this.source_ = argSource;
    this.freeNativeMemOnClose_ = argFreeNativeMemOnClose;
  }
  /**
   * This class needs a native memory byte[].  The native memory will NOT be freed.
   * @param argSource The source of the native memory
   */
  public NativeByteArrayInputStream(NativeByteArray argSource){
    this(argSource, false);
  }
 /**
  * Returns the number of bytes that can be read from this input stream without blocking.
  * @return The number of bytes availble to read
  */
  public int available() {
    if(this.source_ == null || this.closed_){
      return 0;
    }
    // Clamped so a position past the end reports zero rather than a negative count.
    int returnToCaller = this.source_.getSize() - this.currentIndex_;
    if(returnToCaller < 0){
      returnToCaller = 0;
    }
    return returnToCaller;
  }

  /**
  * Closes this input stream. If requested at construction, this method
  * also releases the reference on the native memory.
  * @exception IOException
  */
  public void close() throws IOException {
    // A second close does nothing, so at most one reference is ever released.
    if(this.closed_){
      return;
    }
    // Set before the release, so the stream counts as closed even if releasing throws.
    this.closed_ = true;
    try{
      if(this.freeNativeMemOnClose_){
        this.source_.releaseReference();
      }
    } catch(Throwable t){
      // Only the message of the failure is kept in the IOException.
      throw new IOException(t.getMessage());
    } finally{
      // The source is dropped even when releasing fails.
      this.source_ = null;
      this.currentIndex_ = 0;
      this.markedIndex_ = 0;
    }
  }

  /**
   * Marks the current position in this input stream. The readlimit argument
   * does nothing for this class because this class can only read what is already
   * allocated
   * @param argReadLimit the number of bytes can be read from this without blocking
   */
  public void mark(int argReadLimit) {
    if(this.closed_){

      return;
    }
    // The read limit is ignored: all data stays in the native buffer, so a mark never expires.
    this.markedIndex_ = this.currentIndex_;
  }
  /**
   * Returns true
   * @return true
   */
  public boolean markSupported() {
    return true;
  }
  /**
   * Reads the next byte of data from the input stream. The value byte is returned as an int in the range 0 to 255. If no byte is available because the end of the stream has been reached, the value -1 is returned.
   */
  public int read() {
    if(this.closed_){
      return -1;
    }
    if(this.available() > 0){
      // Masking maps the signed byte into 0..255, so -1 only ever means end of stream; byte 0xFF
      // returns 255.
      int returnValue = this.source_.getByteValue(this.currentIndex_) & 0xff;
      this.currentIndex_++;
      return returnValue;
    } else{
      return -1;
    }
  }
  /**
   * Read argLength bytes of data from this object into any array.
   * The first byte read is stored into element supplied byte array at argOffset.
   * If no byte is available because the stream is at end of file, the value -1 is returned.
   * The number of bytes actually read is returned as an integer.
   * @param argBuffer Byte array to write the bytes into
   * @param argOffset Array index to put the first byte into
   * @param argLength Maximum number of bytes to read
   * @exception IOException Thrown when the stream is closed, the argBuffer byte array is null or argOffset is out of range
   * @return The number of bytes read or -1 if the end of stream is reached
   */
  public int read(byte[] argBuffer, int argOffset, int argLength) throws IOException {
    if(this.closed_){
      throw new IOException("This NativeByteArrayInputStream has been closed!");
    }
    if(argBuffer == null){
      throw new IOException("Supplied byte array can not be null");
    }
    // argOffset must index inside argBuffer, so an empty argBuffer always throws.
    if(argOffset < 0 || argOffset >= argBuffer.length){
      throw new IOException("Offset must be between 0 and the last valid index within the supplied byte array");
    }
    // Get a max amount to read
    int remainingBytes = this.available();
    if(remainingBytes == 0){
      // End of stream
      return -1;
    }
    // Example: 100 bytes left, argLength 4096, argBuffer of 50 with argOffset 10 gives min(100,
    // 4096) = 100, then min(100, 40) = 40.
    int bytesToRead = (remainingBytes > argLength) ? argLength : remainingBytes;
    int arraySpaceLeft = argBuffer.length - argOffset;
    bytesToRead = (bytesToRead > arraySpaceLeft) ? arraySpaceLeft : bytesToRead;
    // The position advances by the count getValues reports, which may be less than requested.
    bytesToRead = this.source_.getValues(this.currentIndex_, argOffset, bytesToRead, argBuffer);
    this.currentIndex_ += bytesToRead;
    return bytesToRead;
  }


/**
 * Repositions this stream to the position at the time the mark method
 * was last called on this input stream.
 */
  public void reset() {
    if(this.closed_){

    }
    // With no earlier mark, this returns to position 0.
    this.currentIndex_ = this.markedIndex_;
  }

  /**
   * Skips over and discards n bytes of data from the input stream.
   * Skips fewer bytes if the end of the stream is reached first.
   * The actual number of bytes skipped is returned. If
   * n is negative, no bytes are skipped.
   * @param argBytesToSkip The number of bytes to skip
   * @return The actual number of bytes skipped.
   */
  public long skip(long argBytesToSkip) {
    if(this.closed_){
      return 0;
    }
    // Zero or negative counts skip nothing.
    if(argBytesToSkip <= 0){
      return 0;
    }
    long returnValue = argBytesToSkip;

    long remainingBytes = this.available();
    // Capped at the bytes left: skip(1000) with 300 left moves 300 and returns 300.
    returnValue = (returnValue > remainingBytes) ? remainingBytes : returnValue;
    this.currentIndex_ += returnValue;
    return returnValue;
  }


}
