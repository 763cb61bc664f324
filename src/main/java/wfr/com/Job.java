/*
 * Serializable holder for one scheduled run: its id, the name of the rule to execute, and its
 * parameter lines, all filled in through setters.
 */
package wfr.com;

import java.io.Serializable;
import java.util.List;

public class Job implements Serializable{
	
	private static final long serialVersionUID = 3914775896044682611L;
	private Long id;
	private String ruleName;
	private List<String> parameters;

	public List<String> getParameters() {
		return parameters;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setParameters(List<String> parameters) {
		this.parameters = parameters;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public Long getId() {
		return id;
	}

}
