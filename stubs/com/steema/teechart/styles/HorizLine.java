/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.styles;

import com.steema.teechart.Chart;

/**
 * Line series drawn along the vertical axis.
 */
public class HorizLine extends Line {

	public HorizLine(Chart chart) {
		super(chart);
	}
}
