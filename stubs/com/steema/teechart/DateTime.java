/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart;

import java.util.Date;

/**
 * A point in time used as a series value (milliseconds since the epoch).
 */
public class DateTime extends Date {

	private static final long serialVersionUID = 1L;

	public DateTime(long millis) {
		super(millis);
	}
}
