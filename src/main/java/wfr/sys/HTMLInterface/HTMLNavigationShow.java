/*
 * Callbacks that a lister supplies so its records can be paged: the result set, entry points for
 * navigating and searching, and output for the top, each record and the bottom.
 */
package wfr.sys.HTMLInterface;

import java.sql.ResultSet;
import java.util.List;

/**
 * An element or form that lists records page by page for HTMLNavigation.
 */
public interface HTMLNavigationShow {

	public ResultSet getNavigationResultSet() throws Exception;

	public void navigateResults(String navigationAction, boolean ajax, boolean download) throws Exception;

	public boolean searchResults(List<String> columns, List<String> values, List<String> types, boolean ajax,
			boolean download) throws Exception;

	public void showResultsTop() throws Exception;

	public void showResult(ResultSet rs) throws Exception;

	public void showResultsDown() throws Exception;
}
