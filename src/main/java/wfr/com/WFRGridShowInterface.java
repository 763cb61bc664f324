/*
 * Contract for items shown in a grid: description, grid field, visibility flag and column width,
 * plus a public clone.
 */
package wfr.com;

public interface WFRGridShowInterface {

	public Object clone() throws CloneNotSupportedException;

	public String getDescription();

	public boolean getGridShow();

	public String getGridField();

	public int getGridWidth();

	public void setGridShow(boolean dt);

	public void setGridWidth(int dt);

}
