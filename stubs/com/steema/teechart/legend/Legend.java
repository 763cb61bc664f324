/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.legend;

import com.steema.teechart.drawing.Color;

/**
 * Legend of a chart.
 */
public class Legend {

	private boolean visible = true;
	private LegendAlignment alignment = LegendAlignment.RIGHT;
	private LegendStyle legendStyle = LegendStyle.AUTO;
	private LegendTextStyle textStyle = LegendTextStyle.PLAIN;
	private Color color = Color.WHITE;

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setAlignment(LegendAlignment alignment) {
		this.alignment = alignment;
	}

	public void setLegendStyle(LegendStyle legendStyle) {
		this.legendStyle = legendStyle;
	}

	public void setTextStyle(LegendTextStyle textStyle) {
		this.textStyle = textStyle;
	}

	public void setColor(Color color) {
		this.color = color;
	}
}
