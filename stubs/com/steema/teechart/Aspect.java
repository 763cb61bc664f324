/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart;

/**
 * 2D/3D view settings of a chart.
 */
public class Aspect {

	private boolean view3D;
	private int perspective;
	private boolean orthogonal = true;
	private int orthoAngle = 45;
	private int rotation = 360;
	private int chart3DPercent = 15;
	private int elevation = 345;
	private boolean smoothingMode;

	public void setView3D(boolean view3D) {
		this.view3D = view3D;
	}

	public void setPerspective(int perspective) {
		this.perspective = perspective;
	}

	public void setOrthogonal(boolean orthogonal) {
		this.orthogonal = orthogonal;
	}

	public void setOrthoAngle(int orthoAngle) {
		this.orthoAngle = orthoAngle;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public void setChart3DPercent(int chart3DPercent) {
		this.chart3DPercent = chart3DPercent;
	}

	public void setElevation(int elevation) {
		this.elevation = elevation;
	}

	public void setSmoothingMode(boolean smoothingMode) {
		this.smoothingMode = smoothingMode;
	}
}
