/*
 * Number helpers for float-to-int truncation and inclusive range checks.
 */
package kr.tordetor.utils;

import java.math.BigDecimal;

public class NumUtils {	
	
	
	/**
	 * Truncates toward zero, so 2.9 gives 2 and -2.9 gives -2; NaN or infinity throws
	 * NumberFormatException.
	 */
	public static int double2Int( double value ){
		return new BigDecimal( value ).intValue();
	}
	
	public static int float2Int( float value ){
		return new BigDecimal( value ).intValue();
	}
	
	/**
	 * Non-numeric text throws NumberFormatException.
	 */
	public static boolean rangeCheck(String s, int min, int max){
		int i = Integer.parseInt(s);
		return rangeCheck(i,min,max);
	}
	
	public static boolean rangeCheck(int i, int min, int max){
		return (min <= i) && (i <= max);
	}
	
}
