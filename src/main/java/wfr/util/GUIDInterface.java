package wfr.util;

/**
 * An object identified by a GUID (used as file name by SerializedList).
 */
public interface GUIDInterface {

	String getGUID();
}
