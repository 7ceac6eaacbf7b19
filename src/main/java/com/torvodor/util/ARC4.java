package com.torvodor.util;

import java.security.SecureRandom;

/** 
 * Implements ARC4-style streaming encryption.
 * ARC4 is well-known and, although not secure any longer, is relatively easy to remember.
 * This implementation has two methods for use, one for encryption and a second for
 * decryption.  Because this is a symmetric cipher the same method is used for both.
 * There is a driver for ARC4 that takes two parameters, the key to the encryption,
 * the string to encrypt.  The output will be in Base64 format.  The inverse is
 * accomplished by decrypting a Base64 encoded cipher.
 */
public class ARC4
{
    /**
     * Key structure to maintain the state of the encryption/decryption,
     * allows a user to decrypt/encrypt strings as a streaming implementation.
     */
    public static class Key 
    {
        private int[] itsState;
        private int itsX;
        private int itsY;
    
        public Key(byte[] thePassword)
        { 
            itsState = new int[256];
            
            if ( thePassword == null || thePassword.length == 0) 
            { 
                throw new IllegalArgumentException("Parameter thePassword cannot be null or empty");
            } 
            
            for (int anIndex = 0; anIndex < 256; anIndex++) 
            { 
                itsState[anIndex] = anIndex; 
            } 
            
            itsX = 0; 
            itsY = 0; 
            int anIndex1 = 0;       
            int anIndex2 = 0; 
            
            for (int anIndex = 0; anIndex < 256; anIndex++)   
            { 
                anIndex2 = (((thePassword[anIndex1] & 0xFF) + (itsState[anIndex]) + anIndex2) % 256); 
                swapState(anIndex, anIndex2); 
                anIndex1 = (anIndex1 + 1) % thePassword.length; 
            }             
        } 
        
        /** Return the current value of x. */
        private int getX() 
        { 
            return itsX; 
        } 

        /** Sets the state of x. */
        private void setX(int theX) 
        { 
            itsX = theX; 
        } 

        /** Return the current value of y. */
        private int getY() 
        { 
            return itsY; 
        } 

        /** Sets the state of y.  */
        private void setY(int theY)
        { 
            itsY = theY; 
        } 

        /** Return the state entry at the index theIndex. */
        private int getState(int theIndex) 
        { 
            return (itsState[theIndex]); 
        } 

        /** Swaps the state entries at the two indexes. */
        private void swapState(int theIndex1, int theIndex2) 
        { 
            int aTemp = itsState[theIndex1]; 
            itsState[theIndex1] = itsState[theIndex2];
            itsState[theIndex2] = aTemp; 
        } 
    } 
    
    /** 
     * Does the actual encryption or decryption; the cipher is symmetric, so the same
     * method serves both directions.  The key state advances with the processed data.
     * @param theClearData  clear text (byte[]) to encrypt
     * @param theKey the stateful key
     * @return the encrypted data
     */
    public final byte[] encrypt(byte[] theClearData, Key theKey) 
    {
        if (theClearData == null || theClearData.length == 0) 
        {
            throw new IllegalArgumentException("The input text cannot be null or empty");
        }
        if (theKey == null) 
        {
            throw new IllegalArgumentException ("Parameter theKey cannot be null");
        }
        
        int aX;
        int aY;
        int anXorIndex;
        int anIndex;
        int aValue;
        byte[] aResult = new byte[theClearData.length];
        
        aX = theKey.getX(); 
        aY = theKey.getY(); 
        
        for (anIndex = 0; anIndex < theClearData.length; anIndex++) 
        { 
            aX = (aX + 1) % 256; 
            aY = (theKey.getState(aX) + aY) % 256;   
            theKey.swapState(aX, aY); 
            anXorIndex = (theKey.getState(aX) + theKey.getState(aY)) % 256; 
            aValue = (theClearData[anIndex] ^ theKey.getState(anXorIndex)); 
            aResult[anIndex] = (byte)aValue; 
        } 
        
        theKey.setX(aX);
        theKey.setY(aY); 
        
        return aResult;
    }
    
    /** 
     * Decrypts the data; since the cipher is symmetric this is the same as encrypt.
     * @param theCipherText cipher text (byte[]) to decrypt
     * @param theKey the stateful key
     * @return the clear data after decryption
     */
    public final byte[] decrypt(byte[] theCipherText, Key theKey)
    {
        return encrypt(theCipherText, theKey);
    }

    /**
     * Our one generator for all encryption needs (IV in the current algorithm).
     */
    private static final SecureRandom itsRandom = new SecureRandom();
               
    /**
     * Encrypts the incoming plain text data using a "real" key of 5 bytes (40 bits) taken from 
     * an MD5 hash of theKey concatenated with a Base64 encoded random IV.
     * @param theClearText Data to encrypt
     * @param theKey String key to use to encrypt the data
     * @param theIVLength Length of the IV string
     * @return a String which is the Base64 of encrypted data prepended by the IV string,
     *         or an empty String if there is no clear text
     */
    public final String encryptAndEncodeWithBase64WithIV(byte[] theClearText, String theKey, int theIVLength)
    {
        if ( theKey == null || theKey.length() == 0)
        {
            throw new IllegalArgumentException("Parameter theKey cannot be null or empty");
        }
        
        if ( theIVLength < 0 )
        {
            throw new IllegalArgumentException("Parameter theIVLength cannot be less than 0: " + theIVLength);
        }
        
        if ( theClearText == null || theClearText.length == 0)
        {
            return "";
        }
        
        String anIV = getIV(theIVLength);
            
        byte[] aRealKey = getKeyWithIV(theKey, anIV);               
        Key anArc4Key = new Key(aRealKey);
            
        byte[] aCipherData = encrypt(theClearText, anArc4Key);
        String anEncodedCipherData = Base64.encode(aCipherData);
            
        String aResult = anIV + anEncodedCipherData;
            
        return aResult;
    }
    
    
    /**
     * Applies decryption with the key to the Base64 decoded data.
     * @param theBase64EncodedCipherText Base64 String to decrypt
     * @param theKey byte[] key to use while decrypting the data 
     * @return the decrypted data
     */
    public final byte[] decodeWithBase64AndDecrypt(String theBase64EncodedCipherText, byte[] theKey)
    {
        if ( theBase64EncodedCipherText == null )
        {
            throw new IllegalArgumentException("Parameter theBase64EncodedCipherText cannot be null");
        }

        if ( theKey == null ) 
        {
       	    throw new IllegalArgumentException("Parameter theKey cannot be null");
        }
            
        Key aKey = new Key(theKey);
                        
        return decrypt(Base64.decode(theBase64EncodedCipherText), aKey);
    }
    
    /**
     * Generates a random IV.  The IV is encoded as Base64 text to avoid non-ASCII 
     * problems and cut to the requested length.
     * @param theIVLength length of the IV string
     * @return a String representing an IV in Base64, empty for a length of 0
     */
    private String getIV(int theIVLength)
    {
        if ( theIVLength == 0 )
        {
            return "";
        }
        
        byte[] anIVData = new byte[theIVLength]; 
        itsRandom.nextBytes(anIVData);
                
        return Base64.encode(anIVData).substring(0, theIVLength);
    }
    
    /**
     * Return the "real" five byte key: the MD5 digest of theKey concatenated with theIV,
     * cut to its first five bytes.
     * @param theKey String for ARC4 encryption
     * @param theIV String as IV for randomizing the data encryption locally
     * @return byte[] of hash of concatenated string of the key and the IV, or null if hashing fails.
     */
    private byte[] getKeyWithIV(String theKey, String theIV)
    {
        try
        {
            String aCompoundKey = theKey + theIV;
            byte[] anMD5 = StringUtils.digest(aCompoundKey, "MD5");
            byte[] aResult = new byte[5];
            
            System.arraycopy(anMD5, 0, aResult, 0, 5);
            
            return aResult;
        }
        catch ( Exception anException )        
        {
            return null;
        }
    }

    /**
     * Command line driver: encrypts the clear text with the key, prints the Base64 result
     * and decrypts it again.  The Key object is stateful, so a fresh one is used for decryption.
     * @param theArgs array of Strings, expecting two arguments, the Key and the Clear text to encode.
     */
    public static void main( String[] theArgs )
    {
        if ( theArgs.length != 2)
        {
            System.out.println("java com.torvodor.util.ARC4 <key> <clear text>");
            System.exit(1);
        }
    
        String aKeyString = theArgs[0];
        String aClearText = theArgs[1];
        ARC4 anArc4 = new ARC4();
        
        // Encrypt ...
        Key aKey = new Key(aKeyString.getBytes());
        byte[] aCipherData = anArc4.encrypt(aClearText.getBytes(), aKey);
        String aCipherText = Base64.encode(aCipherData);
        System.out.println("Base64.Encode(ARC4(\"" + aKeyString + "\", \"" + aClearText + "\")) = " + aCipherText);
        
        // Decrypt ... not a big test but trip round again.
        Key aKey2 = new Key(aKeyString.getBytes());
        byte[] aClearData = anArc4.decrypt(aCipherData, aKey2); 
        System.out.println("ARC4(\"" + aKeyString + "\", Base64.Decode(\"" + aCipherText + "\")) = " + new String(aClearData));
    }
}
