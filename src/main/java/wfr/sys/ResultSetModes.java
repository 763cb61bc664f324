package wfr.sys;

/**
 * Modos de um ResultSet de formulário (ResultSetProperties.getMode()).
 */
public interface ResultSetModes {
	public static final int BROWSE_MODE = 0;
	public static final int EDIT_MODE = 1;
	public static final int INCLUDE_MODE = 2;
}
