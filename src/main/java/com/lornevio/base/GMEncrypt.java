/*
 * Builds signed, base64-wrapped request strings using a shared API key. HashEncrypt base64-encodes
 * data and config, adds the current Unix time in seconds, signs that query string with Signature
 * and appends it as sign, then base64-encodes the whole string.
 */
package com.lornevio.base;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GMEncrypt {
	
	protected String API_Key;
	public GMEncrypt(String apikey) {
		this.API_Key = apikey;
	}
	
	public String HashEncrypt(String data,String config){
		long GMtimestamp = System.currentTimeMillis()/1000 ; //Unix 当前时间戳
		// A null or empty data or config becomes the text null in the query, because
		// Base64EnCoding returns null and %s prints it.
		String urlparam = String.format("data=%s&config=%s&time=%d", Base64EnCoding(data),Base64EnCoding(config),GMtimestamp);
		String MD5sum = Signature(urlparam);
		urlparam += String.format("&sign=%s",MD5sum);
		return Base64EnCoding(urlparam);
	}
	
	/*** 参数签名算法
	 * @return
	 */
	protected String Signature(String urlparam){
		// The signature is MD5(MD5(params + "&key=" + key) + key), each step as lowercase hex.
		String MD5_urlparam = String.format("%s&key=%s", urlparam,API_Key);
		MD5_urlparam = MD5(MD5_urlparam);
		MD5_urlparam += API_Key;
		return   MD5(MD5_urlparam);
	}
	
	/*** MD5加密算法
	 * @param s
	 * @return
	 */
	public  static String MD5(String s) {
	    final String MD5 = "MD5";
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance(MD5);
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuilder hexString = new StringBuilder(messageDigest.length *2);
	        for (byte aMessageDigest : messageDigest) {
	            // Masking to 0..255 and padding values below 0x10 gives two hex digits per byte,
	            // so the result is always 32 characters, e.g. byte 0x0A gives "0a".
	            int h = aMessageDigest & 0xFF;
	            if (h < 0x10)
	                hexString.append("0");
	            hexString.append(Integer.toHexString(h));
	        }
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	        throw new RuntimeException("Huh, MD5 should be supported?", e);
	    } 
	} 
	/*** Base64加密算法
	 * @param value
	 * @return
	 */
	public static String Base64EnCoding(String value){ 
		if ((value == null) || (value.length()<=0)) { 
			return null; 
		} 
		return Base64.encodeToString(value.getBytes(), Base64.NO_WRAP); 
	} 
	/*** Base64解密算法
	 * @param value
	 * @return
	 */
	public static String Base64Decoding(String value){ 
		if ((value == null) || (value.length()<=0)) { 
			return null; 
		} 
		// DEFAULT decoding also accepts input with line breaks; the bytes become text in the
		// platform default charset.
		return new String(Base64.decode(value.getBytes(), Base64.DEFAULT));
	}
}
