/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.styles;

/**
 * The marks (value captions) drawn beside the points of a series.
 */
public class SeriesMarks {

	private boolean visible;
	private MarksStyle style = MarksStyle.VALUE;

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setStyle(MarksStyle style) {
		this.style = style;
	}
}
