/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.styles;

import com.steema.teechart.Chart;

/**
 * Area series: the region below the line is filled.
 */
public class Area extends Series {

	private boolean stairs;

	public Area(Chart chart) {
		super(chart);
	}

	public void setStairs(boolean stairs) {
		this.stairs = stairs;
	}
}
