package wfr.com;

/**
 * Relatório montado no construtor de relatórios do sistema.
 */
public class WFRMakerReport extends WFRReport {

	private static final long serialVersionUID = 1L;

	public WFRMakerReport(WFRSystem system, StringBuffer definition) throws Exception {
		super(system, definition);
	}
}
