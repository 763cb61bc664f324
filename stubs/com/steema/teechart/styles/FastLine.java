/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.styles;

import com.steema.teechart.Chart;

/**
 * Line series without point markers, for many points.
 */
public class FastLine extends Series {

	private boolean drawAllPoints = true;

	public FastLine(Chart chart) {
		super(chart);
	}

	public void setDrawAllPoints(boolean drawAllPoints) {
		this.drawAllPoints = drawAllPoints;
	}
}
