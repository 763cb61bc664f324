/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.drawing;

/**
 * A pen: colour, width, dash style and visibility.
 */
public class ChartPen {

	private boolean visible = true;
	private boolean usesVisible = true;
	private int width = 1;
	private DashStyle style = DashStyle.SOLID;
	private Color color = Color.BLACK;

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setUsesVisible(boolean usesVisible) {
		this.usesVisible = usesVisible;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setStyle(DashStyle style) {
		this.style = style;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * Copies the settings of another pen into this one.
	 */
	public void assign(ChartPen pen) {
		visible = pen.visible;
		usesVisible = pen.usesVisible;
		width = pen.width;
		style = pen.style;
		color = pen.color;
	}
}
