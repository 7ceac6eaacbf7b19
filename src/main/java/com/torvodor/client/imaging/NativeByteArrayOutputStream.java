package com.torvodor.client.imaging;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * An OutputStream that sends its output to a collection of NativeByteArray objects.
 *
 * The initial buffer size is given to the constructor; the buffer grows as more data
 * is written to the stream.
 * To get the buffer call closeAndReturnNativeByteArray(), which copies the buffer contents
 * into a new native byte array only if the first buffer does not exactly hold the valid bytes.
 * After this method is called, the stream cannot be used because it will be closed.
 */
public class NativeByteArrayOutputStream extends OutputStream {

  /**
   * ArrayList that holds the references to the byte buffers that represent the stream in memory
   */
  protected ArrayList<NativeByteArray> buffers_ = new ArrayList<NativeByteArray>();
  /**
   * Stream size
   */
  protected int size_ = 0;

  /**
   * Stream total capacity
   */
  protected int buffersTotalCapacity_ = 0;

  /**
   * Default increment size
   */
  protected static final int DEFAULT_BUFFER_SIZE = 1024 * 16;

  /**
   * Size of each additional NativeByteArray buffer
   */
  protected int newBufferSize_ = DEFAULT_BUFFER_SIZE;

  /**
   * Is this class closed?
   */
  private boolean isClosed_ = false;

  /**
   * Creates a new byte array output stream with an initial buffer of argSize bytes.
   * The buffer capacity is automatically increased as elements are added to the stream
   * @param argSize Buffer size to allocate
   * @exception OutOfMemoryError Thrown when the there's insufficient memory available to create the first native byte array buffer
   * @exception IllegalArgumentException Thrown when the argSize < 0
   */
  public NativeByteArrayOutputStream(int argSize) throws IllegalArgumentException, OutOfMemoryError {
    try{
      // A negative argSize throws IllegalArgumentException; zero allocates nothing and the first
      // write grows the stream.
      this.grow(argSize);
    } catch(IOException e){
      e.printStackTrace();
    }
  }

  /**
   * Creates a new byte array output stream with an initial buffer of argSize bytes.
   * The buffer capacity is automatically increased by newBufferSize_ elements as elements are added to the stream
   * @param argSize Buffer size to allocate
   * @param argIncrementSize Initial increment size for the stream
   * @exception OutOfMemoryError Thrown when the there's insufficient memory available to create the first native byte array buffer
   * @exception IllegalArgumentException Thrown when the argSize < 0 or argIncrementSize <= 0
   */
  public NativeByteArrayOutputStream(int argSize, int argIncrementSize) throws IllegalArgumentException, OutOfMemoryError{
    // The increment only affects later growth; the initial buffer is already allocated with
    // argSize.
    this(argSize);
    if(argIncrementSize <= 0){
      throw new IllegalArgumentException("NativeByteArrayOutputStream: default increment size can not be <= 0");
    }
    this.newBufferSize_ = argIncrementSize;
  }
  /**
   * Closes the stream and releases the references on all native buffers.
   */
  public synchronized void close() {
    if(this.isClosed_){
      return;
    }
    // ThreadDeath is held back until every buffer has been released; other failures are printed
    // and skipped.
    ThreadDeath aThreadDeath = null;
    while(!this.buffers_.isEmpty()){
      // Each buffer is removed before its release, so a buffer whose release failed is not tried
      // again.
      NativeByteArray scratchArray = this.buffers_.remove(0);
      try{
        scratchArray.releaseReference();
      } catch(Throwable t){
        if(t instanceof ThreadDeath){
          aThreadDeath = (ThreadDeath)t;
        } else{
          t.printStackTrace();
        }
      }
    }
    this.isClosed_ = true;
    this.buffersTotalCapacity_ = 0;
    this.size_ = 0;
    // Now throw the thread death exception
    if(aThreadDeath != null){
      throw aThreadDeath;
    }
  }
  /**
   * Buffers and capacity are kept; later writes overwrite from the start of the first buffer.
   */
  public void reset() {
    this.size_ = 0;
  }
  /**
   * Returns the current size of the buffer, in bytes.
   * @return An int representing the number of buffer bytes written to this output byte stream.
   */
  public int size(){
    return this.size_;
  }
  /**
   * Creates a newly allocated native byte array. The size of the new NativeByteArray is the current size of this
   * output stream and the valid contents of the NativeByteArray contain the contents of the buffer
   * @exception IOException Thrown if this stream has been closed
   * @return A newly allocated Native Byte Array. Its size is the current size of this output
   * stream and the valid contents of the buffer have been copied into it.
   */
  private synchronized NativeByteArray toNativeByteArray() throws IOException{
    if(this.isClosed_){
      throw new IOException("NativeByteArrayOutputStream: toNativeByteArray - can not get the NativeByteArray because this stream is closed");
    }
    // The new array holds exactly size_ bytes; the stream's own buffers stay in buffers_ and are
    // released by close.
    NativeByteArray returnByteArray = new NativeByteArray(this.size_);
    // Copy each byte array
    int destinationStart = 0;
    int remainingBytes = this.size_;
    int sourceArrayIndex = 0;
    // Whole buffers are copied in order and the last copy is trimmed: buffers of 16384 and 16384
    // with size_ 20000 copy 16384, then 3616.
    while(remainingBytes > 0){
      NativeByteArray scratchByteArray = this.buffers_.get(sourceArrayIndex);
      int lengthToWrite = (scratchByteArray.getSize() > remainingBytes) ? remainingBytes : scratchByteArray.getSize();
      returnByteArray.setValues(destinationStart,0,lengthToWrite,scratchByteArray);
      destinationStart += lengthToWrite;
      remainingBytes -= lengthToWrite;
      sourceArrayIndex++;
    }
    return returnByteArray;
  }
  /**
   * This method returns a NativeByteArray. If there is slack space in the byte array, the
   * valid bytes are copied into a new byte array. After this method is called, the stream
   * is closed and cannot be used.
   * @exception IOException Thrown if this stream has been closed
   * @return a NativeByteArray
   */
  public synchronized NativeByteArray closeAndReturnNativeByteArray() throws IOException{
    NativeByteArray returnArray = null;
    // On an exact fit all data is in buffer 0; it is handed over without a copy and removed so
    // close does not release it.
    if(this.buffers_.isEmpty() || this.buffers_.get(0).getSize() != this.size_){
      // We've got slack space
      returnArray = this.toNativeByteArray();
    } else{
      // The first buffer is an exact fit
      returnArray = this.buffers_.get(0);
      this.buffers_.remove(0);
    }
    this.close();
    return returnArray;
  }
  /**
   * Writes argLength number of elements from argSource to this ByteArrayOutputStream's current
   * buffer at the current offset
   *
   * @param argSource An array of bytes that represents what is to be written to the byte stream
   * @param argOffset The index within argSource from which the first byte should be read
   * @param argLength The number of bytes to be written
   * @exception IOException Thrown if the stream has been closed
   * @exception IllegalArgumentException Thrown if argOffset or argLength are illegal values
   * @exception OutOfMemoryError Thrown when the there's insufficient memory available to create thenative byte array buffer
   */
  public synchronized void write(byte argSource[], int argOffset, int argLength) throws IOException, OutOfMemoryError, IllegalArgumentException{
    if(this.isClosed_){
      throw new IOException("NativeByteArrayOutputStream: write - can not write because this stream is closed");
    }
    // A zero-length write returns before the argument checks, so a null argSource is accepted
    // here.
    if(argLength == 0){
      // Nothing to write
      return;
    }
    if(argOffset < 0){
      throw new IllegalArgumentException("NativeByteArrayOutputStream: write - argOffset must be positive");
    }
    if(argLength < 0){
      throw new IllegalArgumentException("NativeByteArrayOutputStream: write - argLength must be positive");
    }
    if(argSource == null){
      throw new IllegalArgumentException("NativeByteArrayOutputStream: write - argLength is positive but argSource is null");
    }
    if((argOffset + argLength) > argSource.length){
      throw new IllegalArgumentException("NativeByteArrayOutputStream: write - argOffset + argLength is greater than argSource.length");
    }
    // Grow if need be (Grow throws the OutOfMemoryError or IOException if one was encountered, or closed the stream)
    if(this.buffersTotalCapacity_ < (this.size_ + argLength)){
      // The total capacity is less than size + length =
      // We need to grow if we can, by at least the missing amount
      int shortfall = (this.size_ + argLength) - this.buffersTotalCapacity_;
      // Grows by the shortfall or the increment, whichever is larger: capacity 16384, size 16000,
      // writing 1000 gives shortfall 616, so it grows by 16384.
      this.grow((shortfall > this.newBufferSize_) ? shortfall : this.newBufferSize_);
      if(this.buffersTotalCapacity_ < (this.size_ + argLength)){
        // We still can't write this amount
        this.close();
        throw new IOException("NativeByteArrayOutputStream: write - could not allocate enough memory to write " + argLength + " bytes");
      }
    }
    // Now find the array and index to start writing at
    int scratchRemaining = this.buffersTotalCapacity_ - this.size_;
    int indexToStartWritingAt = 0;
    int arrayToStartWritingAt = 0;

    for(int bufferCounter = (this.buffers_.size() - 1); bufferCounter >= 0; bufferCounter--){
      NativeByteArray scratchArray = this.buffers_.get(bufferCounter);
      if(scratchRemaining <= scratchArray.getSize()){
        // This is the array                          
        indexToStartWritingAt = scratchArray.getSize() - scratchRemaining;
        arrayToStartWritingAt = bufferCounter;
        // We are done                           
        break;
      }
      scratchRemaining -= scratchArray.getSize();
    }

    boolean keepWriting = true;
    int readOffset = argOffset;
    int remainingBytes = argLength;
    while(keepWriting){
      NativeByteArray scratchArray = this.buffers_.get(arrayToStartWritingAt);
      // How much are we writing?
      int lengthToWrite = (scratchArray.getSize() - indexToStartWritingAt) > remainingBytes ? remainingBytes : scratchArray.getSize() - indexToStartWritingAt;
      scratchArray.setValues(indexToStartWritingAt,readOffset,lengthToWrite,argSource);
      this.size_ += lengthToWrite;

      // Adjust indicies, and get the next array
      readOffset += lengthToWrite;
      remainingBytes -= lengthToWrite;
      // The capacity check above ensures a following buffer exists whenever bytes remain.
      if(remainingBytes > 0){
        // There is more, and the array is full
        arrayToStartWritingAt++;
        indexToStartWritingAt = 0;
      } else{
        // We're done
        keepWriting = false;
      }
    }
  }
  /**
   * Writes the argIntToWrite value to the stream as a byte (the low-order 8 bits of the int).
   * @param argIntToWrite An integer representing what is to be written to the byte stream as a byte
   * @exception IOException Thrown if the stream has been closed
   * @exception OutOfMemoryError Thrown when the there's insufficient memory available to create thenative byte array buffer
   * @exception IllegalArgumentException Thrown if argOffset or argLength are illegal values
   */
  public void write(int argIntToWrite) throws IOException, OutOfMemoryError, IllegalArgumentException{
    byte[] scratchByteArray = new byte[1];
    // Only the low-order 8 bits are kept: 0x1FF writes 0xFF.
    scratchByteArray[0]=(byte)(0xff & argIntToWrite);
    this.write(scratchByteArray);
  }
  /**
   * Grows this stream of argNewBufferSize bytes
   * @param argNewBufferSize Amount to increment the stream by
   * @exception IllegalArgumentException Thrown when argNewBufferSize is < 0
   * @exception OutOfMemoryError Thrown when the there's insufficient memory available to create thenative byte array buffer
   * @exception IOException Thrown if the stream has been closed
   */
  protected synchronized void grow(int argNewBufferSize) throws IllegalArgumentException, OutOfMemoryError, IOException{
    if(this.isClosed_){
      throw new IOException("NativeByteArrayOutputStream: grow - can not grow because this stream is closed");
    }
    if(argNewBufferSize < 0){
      throw new IllegalArgumentException("NativeByteArrayOutputStream: incremented size can not be < 0");
    }
    if(argNewBufferSize == 0){
      // Nothing to allocate
      return;
    }
    // The constructor throws OutOfMemoryError on failure, leaving buffers_ and the capacity
    // unchanged.
    NativeByteArray scratchBuffer = new NativeByteArray(argNewBufferSize);
    if(scratchBuffer != null){
      this.buffers_.add(scratchBuffer);
      this.buffersTotalCapacity_ += argNewBufferSize;
    } else{
      throw new OutOfMemoryError("NativeByteArrayOutputStream: failed to create additional NativeByteArray of size " + argNewBufferSize);
    }
  }
  /**
   * Grows this stream of newBufferSize_ bytes
   * @exception OutOfMemoryError Thrown when the there's insufficient memory available to create new buffer
   */
  protected void grow() throws IllegalArgumentException, OutOfMemoryError, IOException{
    // Uses the current increment, which the two-argument constructor may have set.
    this.grow(this.newBufferSize_);
  }
}
