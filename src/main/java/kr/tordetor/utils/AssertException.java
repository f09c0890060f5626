/*
 * Unchecked exception thrown by Assert, carrying the already formatted failure message.
 */
package kr.tordetor.utils;

public class AssertException extends IllegalArgumentException {
	private static final long serialVersionUID = 4026128017741804430L;

	public AssertException(String s) {
		super(s);
	}

}
