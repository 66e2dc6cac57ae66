/*
 * Unchecked exception whose only content is the reason passed as its message.
 */
package com.ixvatro.efa.content;

public class TripCalculationException extends RuntimeException {

	public TripCalculationException(String reason) {
		super(reason);
	}

}
