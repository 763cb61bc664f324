/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart;

/**
 * The axes of a chart, shown or hidden together.
 */
public class Axes {

	private boolean visible = true;

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
