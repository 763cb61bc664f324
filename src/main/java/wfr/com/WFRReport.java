package wfr.com;

import java.io.Serializable;

/**
 * Relatório de um sistema: guarda a definição lida do banco ou do arquivo,
 * o identificador e o nome com que o relatório é chamado.
 */
public class WFRReport implements Serializable {

	private static final long serialVersionUID = 1L;

	protected transient WFRSystem system;

	protected StringBuffer definition;

	protected String id;

	protected String name;

	public WFRReport(WFRSystem system, StringBuffer definition) throws Exception {
		this.system = system;
		this.definition = definition;
	}

	public WFRSystem getSystem() {
		return system;
	}

	public StringBuffer getDefinition() {
		return definition;
	}

	public String getID() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
