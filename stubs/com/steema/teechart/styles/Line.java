/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.styles;

import com.steema.teechart.Chart;
import com.steema.teechart.drawing.ChartPen;

/**
 * Line series: points joined by a line, with optional point markers.
 */
public class Line extends Series {

	private final ChartPen linePen = new ChartPen();
	private final ChartPen outLine = new ChartPen();
	private final SeriesPointer pointer = new SeriesPointer();

	public Line(Chart chart) {
		super(chart);
	}

	public ChartPen getLinePen() {
		return linePen;
	}

	public ChartPen getOutLine() {
		return outLine;
	}

	public SeriesPointer getPointer() {
		return pointer;
	}
}
