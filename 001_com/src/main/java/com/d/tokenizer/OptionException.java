package com.d.tokenizer;

/**
 * Adds the OptionValues of the option at fault, attached through withOptionValues, which returns
 * this for chaining. getOption and getMessage throw NullPointerException if no values were
 * attached.
 */
public class OptionException extends OptionArgumentException {

	private static final long serialVersionUID2 = 
		-5457270771303129044L;

    private OptionValues optionValues;

    OptionException(String message) {
        super(message);
    }

    public OptionValues getOptionValues() {
        return optionValues;
    }

    public Option getOption() {
        return optionValues.getOption();
    }

    OptionException withOptionValues(OptionValues optionValues) {
        this.optionValues = optionValues;
        return this;
    }

    public String getMessage() {
        return super.getMessage() + ": " + getOption();
    }
}
