package com.intuit.security;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecureVaultUtility {

	public static enum Algos {
		NONE,
		AES128,
		AES256,
		SHA256
	}


	private static final String RANDOM_ALGORITHM = "SHA1PRNG";

	//read hexStr.getBytes and hexStr are not the same
	public static String hexEncode(final byte[] _bytes){

		String sHex ="";
		for(int i=0; i<_bytes.length; i++){

			final String hex = Integer.toHexString(_bytes[i] & 0xFF);
			if(hex.length() == 1)
				sHex += "0";

			sHex += hex;
		}

		return sHex;

	}

	public static byte[] hexDecode(final String _hexEncodedString){

		final int len = _hexEncodedString.length();
		final byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(_hexEncodedString.charAt(i), 16) << 4)
					+ Character.digit(_hexEncodedString.charAt(i+1), 16));
		}

		return data;
	}

	static byte[] generateIV() {
		return generateSalt(16);
	}

	/**
	 * 
	 * Uses a SHA1PRNG instance to generate a salt of the requested size
	 * 
	 * @param _saltLen salt length in bytes
	 * @return the salt, or null on failure
	 */
	public static byte[] generateSalt(final int _saltLen) {

		byte[] salt = null;

		try {
			final SecureRandom random = SecureRandom.getInstance(RANDOM_ALGORITHM);
			salt = new byte[_saltLen];
			random.nextBytes(salt);
		} catch (Exception e) {
		}

		return salt;
	}


	static SecretKey generateAESKey(final String _PIN, final byte[] _salt, final int iterations,
			final int bitLen) {

		SecretKeySpec spec = null;

		try {

			// make a AES key
			final PBEKeySpec ks = new PBEKeySpec(_PIN.toCharArray(), _salt, iterations, bitLen);

			final javax.crypto.SecretKeyFactory factory = javax.crypto.SecretKeyFactory
					.getInstance("PBEWithSHA256And256BitAES-CBC-BC");

			final SecretKey tmp = factory.generateSecret(ks);

			ks.clearPassword();

			spec = new SecretKeySpec(tmp.getEncoded(), "AES");

		} catch (Exception e) {
		}

		return spec;

	}

	
	private static final String DEFAULT_MAC = "00000000";
	
	static String generateMAC(final String sMACData){

		if(sMACData == null)
			return null;

		String sMAC = DEFAULT_MAC;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(sMACData.getBytes());
			sMAC = hexEncode(md.digest());

		}
		catch (NoSuchAlgorithmException e) {

			//TODO: error/exception handling
			sMAC = DEFAULT_MAC;
		}

		return sMAC;

	}

	/**
	 * The MAC of binary data, such as a file's bytes, taken from the bytes themselves: decoding them
	 * to a String first would map many different byte runs to the same text.
	 */
	static String generateMAC(final byte[] _data){
		String sMAC = DEFAULT_MAC;
		try {
			sMAC = hexEncode(MessageDigest.getInstance("MD5").digest(_data));
		}
		catch (NoSuchAlgorithmException e) {
			sMAC = DEFAULT_MAC;
		}
		return sMAC;
	}
	static boolean verifyMAC(final String sMACData, final String sMAC){

		boolean result = false;

		if(sMACData != null){

			final String m = generateMAC(sMACData);

			if(m != null)
				result = m.equals(sMAC);
		}

		return result;

	}




	//ANDROID SPECIFIC FILE I/O ROUTINES
	//-----------------------------------------------------------------------------------------
	
	public static byte[] readAsset(final Context _ctx, final String _filename) throws FileNotFoundException{
		
		byte buffer[] = new byte[1024];
		
		try (InputStream fis = _ctx.getAssets().open(_filename)) {
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int nrb = fis.read(buffer, 0, 1024); //read 1kb at a time

			while(nrb != -1){
				baos.write(buffer, 0, nrb);
				nrb = fis.read(buffer, 0, 1024); //read 1kb more
			}
				
			buffer = baos.toByteArray();
			
		} 
		catch (IOException e) {
			buffer = null;
		}
		
		
		return buffer;
	}
	
	
	public static byte[] readInternalStoragePrivate(final Context _ctx, final String _filename) throws FileNotFoundException{

		byte buffer[] = new byte[1024];
		
		try (FileInputStream fis = _ctx.openFileInput(_filename)) {
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int nrb = fis.read(buffer, 0, 1024); //read 1kb at a time

			while(nrb != -1){
				baos.write(buffer, 0, nrb);
				nrb = fis.read(buffer, 0, 1024); //read 1kb more
			}
				
			buffer = baos.toByteArray();
			
		} 
		catch (IOException e) {
			buffer = null;
		}

		return buffer;
	}


	//TODO: Check if a read and write permission is needed in the manifest 
	public static boolean writeInternalStoragePrivate(final Context _ctx, final String _filename, final byte[] _content){

		boolean written = false;

		try (FileOutputStream fos = _ctx.openFileOutput(_filename, Context.MODE_PRIVATE)) {
			fos.write(_content);
			written = true;
		} catch (Exception e) {	}

		return written;
	}


	public static boolean isExternalStorageAvailable() {
		boolean state = false;
		final String extStorageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(extStorageState))
			state = true;

		return state;
	}


	public static boolean isExternalStorageReadOnly() {
		boolean state = false;
		final String extStorageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState))
			state = true;

		return state;
	}


	/**
	 * WRITE_EXTERNAL_STORAGE permission must be set in the manifest for this to work
	 */ 
	public static boolean writeToExternalStoragePublic(final String _path, final String _filename, final byte[] _content){

		boolean written = false;

		if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
			try {
				final File file = new File(_path);
				file.mkdirs();
				final File target = new File(_path, _filename);
				try (FileOutputStream fos = new FileOutputStream(target)) {
					fos.write(_content);
				}
				written = true;
			} catch (Exception e) {	}
		}

		return written;
	}


	public static byte[] readExternalStoragePublic(final String _path, final String _filename) throws FileNotFoundException{

		byte[] buffer = new byte[1024];

		final boolean externalStorageReadOnly = SecureVaultUtility.isExternalStorageReadOnly();


		try {
			if (externalStorageReadOnly || isExternalStorageAvailable()) {

				final File file = new File(_path, _filename);
				final FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int nrb = fis.read(buffer, 0, 1024); //read 1kb at a time

				while(nrb != -1){
					baos.write(buffer, 0, nrb);
					nrb = fis.read(buffer, 0, 1024); //read 1kb more
				}

				buffer = baos.toByteArray();
				fis.close();
			} else
				buffer = null;
		} catch (IOException e) {
			buffer = null;
		}

		return buffer;

	}
	
	
	public static boolean erasePrivateFile(final Context _ctx, final String _filename){
		
		boolean success = false;

        try {
        	
        	byte[] content = readInternalStoragePrivate(_ctx, _filename);
        	final FileOutputStream fos = _ctx.openFileOutput(_filename, Context.MODE_PRIVATE);
        	
        	content = generateSalt(content.length);
			fos.write(content);
			fos.close();
			_ctx.deleteFile(_filename);
			success = true;
				
        } catch (Exception e) { }
         
        return success;
	}
	

	/**
	 * Reads the whole asset file. Returns null if the file is empty.
	 */
	public static byte[] readFileFromAssetsDir(final Context _ctx, final String _fileName) throws Exception {

		byte[] data = null;
		
		final InputStream fis = _ctx.getAssets().open(_fileName);
		int length = fis.available();
		if(length != 0){
			data = new byte[length];
			int offset = 0;
			while (offset < length) 
			    offset += fis.read(data, offset, length-offset);
		}
		fis.close();

		return data;
	}
	


	public static String[] getCN_OU_O(final String _DN) {

		//If an attribute value contains an escaped comma, the split parts are joined back together
		//subjectDN: CN=privatekey,OU=Example Unit,O=Example Group\, Example Corp.,C=US

		final String delims = ",";
		final String []subjElements = _DN.split(delims);
		final String []subject = new String [3]; //holds CN, OU and O

		for(int i=0; i<subjElements.length; i++){

			if(subjElements[i].startsWith("CN=")){
				
				subject[0] = subjElements[i].substring(3);
				int j = i+1;
				
				while(subject[0].endsWith("\\") && subjElements.length > j){
					subject[0] = subject[0].substring(0, subject[0].length()-1) + "," + subjElements[j++];
				}

			}
			else if(subjElements[i].startsWith("OU=")){
				
				subject[1] = subjElements[i].substring(3);
				int j = i+1;

				while(subject[1].endsWith("\\") && subjElements.length > j){
					subject[1] = subject[1].substring(0, subject[1].length()-1) + "," + subjElements[j++];
				}
			}
			else if(subjElements[i].startsWith("O=")){
				
				subject[2] = subjElements[i].substring(2);
				int j = i+1;

				while(subject[2].endsWith("\\") && subjElements.length > j){
					subject[2] = subject[2].substring(0, subject[2].length()-1) + "," + subjElements[j++];
				}
			}

		}

		return subject;

	}
	
	
	/**
	 * Returns the subject DN of an X.509 certificate
	 * 
	 * @param _X509PublicKeyCert encoded certificate
	 * @return subject DN name
	 * @throws Exception if the certificate cannot be parsed
	 */
	public static String getSubjectDN(final byte[] _X509PublicKeyCert) throws Exception{
	
			X509Certificate cert = (X509Certificate) CertificateFactory
					.getInstance("X.509").generateCertificate(new ByteArrayInputStream(_X509PublicKeyCert));
			
			return cert.getSubjectDN().getName();
	}
	

	
	 public static enum VaultType{
         NAME_VALUE_PAIR,
         DB_ROW,
         TOKENIZER,
         OBJECT_VAULT,
 };
	
}
