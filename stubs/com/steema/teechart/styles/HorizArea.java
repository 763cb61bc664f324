/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.styles;

import com.steema.teechart.Chart;

/**
 * Area series filled towards the vertical axis.
 */
public class HorizArea extends Area {

	public HorizArea(Chart chart) {
		super(chart);
	}
}
