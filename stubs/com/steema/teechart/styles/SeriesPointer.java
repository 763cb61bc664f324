/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.styles;

/**
 * The marker drawn at each point of a line series.
 */
public class SeriesPointer {

	private boolean visible;
	private boolean inflateMargins = true;
	private PointerStyle style = PointerStyle.RECTANGLE;

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setInflateMargins(boolean inflateMargins) {
		this.inflateMargins = inflateMargins;
	}

	public void setStyle(PointerStyle style) {
		this.style = style;
	}
}
