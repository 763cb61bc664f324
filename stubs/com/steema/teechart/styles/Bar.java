/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.styles;

import com.steema.teechart.Chart;

/**
 * Bar series.
 */
public class Bar extends Series {

	private MultiBars multiBar = MultiBars.SIDE;

	public Bar(Chart chart) {
		super(chart);
	}

	public void setMultiBar(MultiBars multiBar) {
		this.multiBar = multiBar;
	}
}
