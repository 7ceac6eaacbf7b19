package com.talmezo.crypto;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public class TripleDES {

	private static String defaultCharset = "UTF-16LE";

	/**
	 * 	The main() method is used primarily for unit testing of the
	 *  encryption/decryption. A test text phrase is encrypted using
	 *  test passphrase and the results are decypted.
	 *
	 * @param args
	 * @throws Exception
	 */
    public static void main(String[] args) throws Exception 
    {
    	// Need a string to encrypt ...
    	String text = "Test";
    	// Need a passphrase for encryption
    	String passphrase = "merge";
    	// Create a new encryption instance and encrypt the text using the passphrase
    	byte[] enc = new TripleDES().encrypt(text.getBytes(defaultCharset), passphrase.getBytes(defaultCharset));
    	// Create a new dencryption instance and decrypt the text using the passphrase
    	byte[] dec = new TripleDES().decrypt(enc, passphrase.getBytes(defaultCharset));
		// Output the encrypted and decrypted byte strings
		String output_encoded = new String(enc, defaultCharset);
		System.out.println("Encrypted byte value: " + enc);
		System.out.println("Decrypted byte value: " + text.getBytes(defaultCharset));
		System.out.println("Encrypted String value: " + output_encoded);
		System.out.println("Decrypted String value: " + new String(dec, defaultCharset));
		// Create a new encryption instance and encrypt the text using the passphrase
		// This time the text will be base64 encoded for transport compatibility
		String enc64 = new TripleDES().encryptData(text, passphrase, defaultCharset);
		String dec64 = new TripleDES().decryptData(enc64, passphrase, defaultCharset);
		// Output the encrypted and decrypted base64 encoded strings
		System.out.println("Encrypted base64 encoded String: " + enc64);
		System.out.println("Decrypted from base64 encoded String: " + dec64);
    }

    /**
     * Encrypts the data with a Triple DES key derived from the MD5 digest of the pass phrase
     *
     * @param clear
     * @param encryptKey pass phrase
     * @return the encrypted bytes
     * @throws Exception
     */
    public byte[] encrypt(byte[] clear, byte[] encryptKey) throws Exception 
    {
        MessageDigest md = MessageDigest.getInstance("md5");
        md.update(encryptKey);
		byte[] digestOfPassword = md.digest();
		byte[] keyBytes = Arrays.copyOf(digestOfPassword, 24);
		// Fill the last 8 key bytes with the first 8 digest bytes
		for (int j = 0, k = 16; j < 8; ) {
		   keyBytes[k++] = keyBytes[j++];
		}

        SecretKeySpec key = new SecretKeySpec(keyBytes, "TripleDES");

        // Encrypt
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(clear);
    }

    /**
     * Decrypts the data with a Triple DES key derived from the MD5 digest of the pass phrase
     *
     * @param encrypted
     * @param encryptKey pass phrase
     * @return the decrypted bytes
     * @throws Exception
     */
    public byte[] decrypt(byte[] encrypted, byte[] encryptKey) throws Exception {
        MessageDigest md = MessageDigest.getInstance("md5");
		byte[] digestOfPassword = md.digest(encryptKey);
		byte[] keyBytes = Arrays.copyOf(digestOfPassword, 24);
		// Fill the last 8 key bytes with the first 8 digest bytes
		for (int j = 0, k = 16; j < 8; ) {
		   keyBytes[k++] = keyBytes[j++];
		}
        SecretKeySpec key = new SecretKeySpec(keyBytes, "TripleDES");

        // Decrypt the bytes
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] raw = cipher.doFinal(encrypted);

        return raw;
    }

    /**
     * Encrypts and base64 encodes the data
     *
     * @param clearTextData
     * @param passPhrase
     * @param charset charset for the text and pass phrase; defaults to UTF-16LE when empty
     * @return the base64 encoded encrypted data
     * @throws Exception
     */
    public String encryptData(String clearTextData, String passPhrase, String charset) throws Exception {
    	if (charset == null || charset.length() == 0) {
    		charset = defaultCharset;
		}
        byte[] clearBytes = clearTextData.getBytes(charset);
        byte[] encryptedBytes = encrypt(clearBytes, passPhrase.getBytes(charset));
        return DatatypeConverter.printBase64Binary(encryptedBytes);
    }


    /**
     * Decodes and decrypts the data
     *
     * @param encodedEncryptedData
     * @param passPhrase
     * @param charset charset for the text and pass phrase; defaults to UTF-16LE when empty
     * @return the decrypted text
     * @throws Exception
     */
    public String decryptData(String encodedEncryptedData, String passPhrase, String charset) throws Exception {
    	if (charset == null || charset.length() == 0) {
    		charset = defaultCharset;
		}
    	// In case the encoded string is not padded. pad with '='
    	int rem = encodedEncryptedData.length() % 4;
    	if (rem != 0) {
			// pad with '='
			String padset="====";
			encodedEncryptedData = encodedEncryptedData.concat(padset.substring(0, 4 - rem));
		}
        byte[] encryptedData = DatatypeConverter.parseBase64Binary(encodedEncryptedData);
        byte[] clearBytes = decrypt(encryptedData, passPhrase.getBytes(charset));
        return new String(clearBytes, charset);
    }
}
