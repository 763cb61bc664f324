/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.styles;

import com.steema.teechart.Chart;

/**
 * Bar series with horizontal bars.
 */
public class HorizBar extends Bar {

	public HorizBar(Chart chart) {
		super(chart);
	}
}
