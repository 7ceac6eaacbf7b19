package com.torvodor.client.imaging;

/**
 * Wraps a native byte[]. The object and the native data array should be freed
 * using the releaseReference() method.
 * Methods of this class are thread safe.
 */
public class NativeByteArray {
  /**
   * Size of the buffer
   */
  private int bufferSize_;
  /**
   * The pointer to the allocated native buffer.
   */
  private long buffer_;
  /**
   * The number of objects using this class
   */
  private int referenceCount_;
  /**
   * This is the error code from the native api call when creating
   * or freeing the memory
   */
  private int errorCode_;
  /**
   * This is the system error code from the native api call when creating
   * or freeing the memory
   */
  private int osErrorCode_;

  /**
   * Allocates a buffer of size argSize (in bytes).
   * <p>CAVEAT: It is the responsibility of the caller to be sure
   * that all accesses to the native memory ar within the
   * allocated buffer.</p>
   * @param argSize Size of the buffer to allocate
   * @exception IllegalArgumentException Thrown if argSize < 0
   * @exception OutOfMemoryError Thrown if the requested buffer could not be allocated
   */
  public NativeByteArray(int argSize) {
    // Zero is allowed: nothing is allocated and buffer_ stays 0, which releaseReference treats as
    // nothing to free.
    if(argSize < 0){
      throw new IllegalArgumentException("Argument size must be greater than or equal to zero");
    }
    if(argSize > 0){
      this.allocateNativeMemory(argSize);
      // Allocation failure is read from errorCode_ after the call, and turned into an
      // OutOfMemoryError.
      if(errorCode_ != 0){
        throw new OutOfMemoryError("Failed to allocate " + argSize + " bytes of native memory. Error Code = " + this.errorCode_ + ", OS Error Code = " + this.osErrorCode_);
      }
    }
    // The creator holds the first reference; each getReference needs a matching releaseReference.
    this.referenceCount_ = 1;
    return;
  }

  /**
   * Allocates a buffer the size of argSource byte[] and sets the ByteArray's
   * byte[] using the values in argSource
   * @param argSource The source array
   * @exception IllegalArgumentException Thrown if argSource is null
   * @exception OutOfMemoryError Thrown if the requested buffer could not be allocated
   */
  public NativeByteArray(byte[] argSource) {
    // The size must be worked out inside this(), so null maps to zero and the check below can
    // throw IllegalArgumentException.
    this((argSource == null) ? 0 : argSource.length);
    if(argSource == null){
      throw new IllegalArgumentException("Argument source must not be null");
    }
    // Copies bufferSize_ bytes from the start of argSource into the start of the new buffer.
    this.setValues(0,0,this.bufferSize_,argSource);
    return;
  }

  /**
   * Allocates a buffer the size of argSource and sets the ByteArray's
   * byte[] using the values in argSource
   * @param argSource The source array
   * @exception IllegalArgumentException Thrown if argSource is null
   * @exception OutOfMemoryError Thrown if the requested buffer could not be allocated
   */
  public NativeByteArray(NativeByteArray argSource) {
    this((argSource == null) ? 0 : argSource.getSize());
    if(argSource == null){
      throw new IllegalArgumentException("Argument source must not be null");
    }
    // Copies the whole source NativeByteArray into the new buffer of the same size.
    this.setValues(0,0,this.bufferSize_,argSource);
    return;
  }

  private synchronized native void allocateNativeMemory(int argSize);

  private synchronized native void freeNativeMemory();

  /**
   * Returns the size of the underlying native byte[]
   * @return The size (in bytes) of this ByteArray
   */
  public synchronized int getSize() {
    return bufferSize_;
  }

  /**
   * Returns the native pointer to the underlying byte[]
   * @return The address of the allocated buffer
   */
  public synchronized long getNativeBuffer() {
    return buffer_;
  }

  /**
   * Retrieves the index'th byte from the underlying native byte[]
   * @param index The index of the byte to be retrieved
   * @exception ArrayIndexOutOfBoundsException Thrown if index < 0 or >= getSize()
   * @return The value of element [index] of the native array
   */
  public synchronized native byte getByteValue(int index) throws ArrayIndexOutOfBoundsException;
  /**
   * Sets the index'th element of the underlying byte[] to value
   * @param index The index of the element to be set
   * @param value The value of the element to be set
   * @exception ArrayIndexOutOfBoundsException thrown if index < 0 or >= getSize()
   */
  public synchronized native void setByteValue(int index, byte value) throws ArrayIndexOutOfBoundsException;
  /**
   * Copies up to length bytes, starting at index of the native array, into dest
   * starting at offset.
   * @param index The index to start copying from
   * @param offset The index to start copying into the byte array to
   * @param length The maximum number of elements to get
   * @param dest the byte array to put the values into
   * @exception ArrayIndexOutOfBoundsException thrown if an index is out of range
   * @return The number of bytes copied
   */
  public synchronized native int getValues(int index, int offset, int length, byte[] dest) throws ArrayIndexOutOfBoundsException;
  /**
   * Puts the argSource in the ByteArray memory allocated by this object.
   * The target is the index where to put argSource into this object's allocated memory
   * @param target The index to start copying the selection to
   * @param argOffset The first index of the source array to copy to the ByteArray
   * @param argLength The number of elements to copy from the source to the ByteArray
   * @param argSource The array to copy the values from
   * @exception ArrayIndexOutOfBoundsException thrown if an index is out of range
   */
  public synchronized native void setValues(int target, int argOffset, int argLength, byte[] argSource) throws ArrayIndexOutOfBoundsException;
  /**
   * Puts the ByteArray in the underlying ArrayByte allocated by this object.
   * The target is the index where to put argSource into this object's allocated memory
   * @param target The index to start copying the selection to
   * @param argOffset The first index of the source ByteArray to copy to the ByteArray
   * @param argLength The number of elements to copy from the source to the ByteArray
   * @param argSource The ByteArray to copy the values from
   * @exception ArrayIndexOutOfBoundsException thrown if an index is out of range
   */
  public synchronized native void setValues(int target, int argOffset, int argLength, NativeByteArray argSource) throws ArrayIndexOutOfBoundsException;


  /**
   * Decrements the reference count and frees the native memory when it reaches zero
   * @exception RuntimeException Thrown if the reference count is already <= 0 or the native memory could not be freed
   */
  public synchronized void releaseReference() throws Throwable {
    // Releasing more times than references were taken throws rather than freeing twice.
    if(this.referenceCount_ <= 0){
      throw new RuntimeException("reference count (" + this.referenceCount_ + ") is <= 0");
    }
    // Native memory is freed only when the last reference is released.
    if(--this.referenceCount_ > 0){
      return;
    }
    // A zero-size array never allocated native memory, so there is nothing to free.
    if(this.buffer_ == 0L){
      return;
    }
    try{
      freeNativeMemory();
      if(this.errorCode_ != 0){
        throw new RuntimeException("Cannot free memory (buffer = " + this.buffer_ + " buffer size = " + this.bufferSize_ + "). Error Code = " + this.errorCode_ + ", OS Error Code = " + this.osErrorCode_);
      }
    } catch(Throwable aThrowable){
      aThrowable.printStackTrace();
      throw aThrowable;
    } finally{
      // Pointer and size are cleared even if freeing fails, so neither a later call nor finalize
      // frees the same address again.
      this.buffer_ = 0L;
      this.bufferSize_ = 0;
    }
    return;
  }

  /**
   * Returns the current reference count
   * @return the current reference count
   */
  public synchronized int getReferenceCount() {
    return this.referenceCount_;
  }

  /**
   * Increments the reference count. The caller needs to release the reference
   * when it has finished with this object.
   * @return the new reference count
   */
  public synchronized int getReference() {
    // Each call must be paired with releaseReference, or the memory is left for finalize to free.
    return(++this.referenceCount_);
  }

  /**
   * Frees the native memory if it has not been released yet.
   * This version of finalize FORCES the reference count to 1 before releasing it.
   */
  public void finalize() throws Throwable {
    synchronized (this) {
      boolean nativeMemoryNotReleased = false;
      if (this.buffer_ != 0L) {
        nativeMemoryNotReleased = true;
      }
      try {
        if (nativeMemoryNotReleased) {
          // The class lock keeps the warning lines of different instances from interleaving.
          synchronized (NativeByteArray.class) {
            System.out.println(this.toString() + ": Reached finalize() before dispose() called to free native memory.");
            // The count is forced to exactly 1 so the single releaseReference below reaches zero
            // and frees the memory.
            if (this.referenceCount_ > 1) {
              this.referenceCount_ = 1;
              System.out.println(this.toString() + ": *** WARNING: forcing unlock in finalize");
            }
            else {
              if (this.referenceCount_ < 1) {
                this.referenceCount_ = 1;
                System.out.println(this.toString() + ": *** WARNING: forcing lock in finalize");
              }
            }
          } // class
          this.releaseReference();
        } // nativeMemoryNotReleased
      }
      catch (Exception anException) {
        // Failures are printed, not rethrown, so super.finalize still runs.
        anException.printStackTrace();
      }
    } // Synch this
    super.finalize();
  }
}
