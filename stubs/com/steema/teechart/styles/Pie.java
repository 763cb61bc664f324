/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.styles;

import com.steema.teechart.Chart;

/**
 * Pie series: one slice per value.
 */
public class Pie extends Series {

	private int explodeBiggest;
	private boolean circled;

	public Pie(Chart chart) {
		super(chart);
	}

	/** Distance, in percent of the radius, that the biggest slice is moved out. */
	public void setExplodeBiggest(int explodeBiggest) {
		this.explodeBiggest = explodeBiggest;
	}

	public void setCircled(boolean circled) {
		this.circled = circled;
	}
}
