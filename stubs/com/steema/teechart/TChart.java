/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart;

import com.steema.teechart.drawing.Color;
import com.steema.teechart.exports.Export;
import com.steema.teechart.legend.Legend;

/**
 * Chart component: holds the header, axes, legend, 3D aspect and the
 * series of one chart, and hands out its image export.
 */
public class TChart {

	private final Chart chart = new Chart();
	private final Header header = new Header();
	private final Axes axes = new Axes();
	private final Legend legend = new Legend();
	private final Aspect aspect = new Aspect();
	private final Export export = new Export();
	private String text = "";
	private Color backColor = Color.WHITE;

	public Chart getChart() {
		return chart;
	}

	public Header getHeader() {
		return header;
	}

	public Axes getAxes() {
		return axes;
	}

	public Legend getLegend() {
		return legend;
	}

	public Aspect getAspect() {
		return aspect;
	}

	public Export getExport() {
		return export;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setBackColor(Color backColor) {
		this.backColor = backColor;
	}
}
