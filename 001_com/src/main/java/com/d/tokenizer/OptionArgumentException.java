/*
 * Unchecked exception for bad option arguments; only code in this package can create it.
 */
package com.d.tokenizer;

public class OptionArgumentException extends IllegalArgumentException {
    /**
	 * Auto-generated serialVersionUID.
	 */
	private static final long serialVersionUID = 
		3984942697362044497L;

    OptionArgumentException(String message) {
        super(message);
    }
}
