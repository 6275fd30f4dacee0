/*
 * Maps the integer error codes declared here to their own names as text. An instance wraps one
 * code and formats it through toString, so putting it into a string yields a name such as
 * ContainerError.
 */
package com.melvovel.aiqcordova.jsapi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class AiqError {

	public static final int IdNotFoundError = 0;
	public static final int ConnectionError = 1;
	public static final int ResourceNotFoundError = 2;
	public static final int NameNotFoundError = 3;
	public static final int InvalidArgumentError = 4;
	public static final int ContainerError = 5;
	public static final int OutOfMemoryError = 6;

	/**
	 * Marker annotation, kept only in source, for parameters that take one of the codes above; it
	 * has no members and nothing checks the range.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface Error {
	};

	private int error;

	public AiqError(@Error int error) {
		this.error = error;
	}

	public String format() {
		return format(error);
	}

	@Override
	public String toString() {
		return format();
	}

	public static String format(@Error int error) {
		// A code outside 0 to 6 matches no case and formats as an empty string.
		String errorMessage = "";

		switch (error) {
			case IdNotFoundError:
				errorMessage = "IdNotFoundError";
				break;
			case ConnectionError:
				errorMessage = "ConnectionError";
				break;
			case ResourceNotFoundError:
				errorMessage = "ResourceNotFoundError";
				break;
			case NameNotFoundError:
				errorMessage = "NameNotFoundError";
				break;
			case InvalidArgumentError:
				errorMessage = "InvalidArgumentError";
				break;
			case ContainerError:
				errorMessage = "ContainerError";
				break;
			case OutOfMemoryError:
				errorMessage = "OutOfMemoryError";
				break;
		}

		return errorMessage;
	}
}
