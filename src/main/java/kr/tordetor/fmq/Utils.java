/*
 * Small codec helpers. encode and decode fall back to the platform default charset when the named
 * one is unsupported. The int conversions delegate to BitUtils and are used for the 4-byte header
 * code.
 */
package kr.tordetor.fmq;

import java.io.UnsupportedEncodingException;

import kr.tordetor.utils.BitUtils;

class Utils {
	
	final static int _5S = 5000;
	
	final static int _30S = 30000;

	static byte[] arraycopy(byte[] src){
		return BitUtils.arraycopy(src);
	}
	
	static byte[] encode(String s, String charsetName){
		try {
			return s.getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}
		
	static String decode(byte[] bs, String charsetName){
		try {
			return new String(bs, charsetName);
		} catch (UnsupportedEncodingException e) {
			return new String(bs);
		}
	}
	
	static int convert(byte[] bs4){		
		return BitUtils.getInt(bs4);
	}
	
	static byte[] convert(int i){
		return BitUtils.putInt(i);
	}
}
