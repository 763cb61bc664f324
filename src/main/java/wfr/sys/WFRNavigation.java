package wfr.sys;

import java.sql.ResultSet;

/**
 * Indica quais botões de navegação (primeiro, anterior, próximo, último) o
 * registro corrente do ResultSet permite.
 */
public class WFRNavigation {
	private boolean first;
	private boolean prev;
	private boolean next;
	private boolean last;

	public WFRNavigation(ResultSet rs, WFRData data) {
		if (rs == null || !data.hasData(rs)) {
			return;
		}
		try {
			first = prev = !rs.isFirst();
		} catch (Exception e) {
			first = prev = false;
		}
		try {
			next = last = !rs.isLast();
		} catch (Exception e) {
			next = last = false;
		}
	}

	public boolean hasFirst() {
		return first;
	}

	public boolean hasPrev() {
		return prev;
	}

	public boolean hasNext() {
		return next;
	}

	public boolean hasLast() {
		return last;
	}
}
