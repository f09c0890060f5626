/*
 * Base for serializable value objects whose text form is built reflectively by
 * ClassUtils.toString.
 */
package kr.tordetor;

import java.io.Serializable;

import kr.tordetor.utils.ClassUtils;

public abstract class Fojo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String toString() {
		return ClassUtils.toString(this);
	}
	
}
