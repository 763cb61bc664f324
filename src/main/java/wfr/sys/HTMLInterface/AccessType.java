package wfr.sys.HTMLInterface;

/**
 * How the interface is being used: normal use, development (timings shown)
 * or the editing of permissions (every element shown and enabled).
 */
public enum AccessType {
	NORMAL, DEVELOPMENT, PERMISSION
}
