package kr.tordetor.plc;

/**
 * How the words of a {@link WordBlock} read: N unsigned number, SI signed integer, F floating point
 * (2 words float, 4 words double).
 */
public enum WordFormat {
	N, SI, F
}
