package wfr.com;

import java.util.List;

import wfr.database.DBConnection;

/**
 *  <p>Description: Formulário customizado, identificado apenas pelo código informado.
 * As propriedades e a lista de componentes não são carregadas por esta classe.
 */
public class WFRCustomForm extends WFRForm{
	private static final long serialVersionUID = 5031870524615146789L;

	@Override
	protected WebrunProperties createFormProperties() throws Exception{
		return null;
	}
	
	/**
	 * Cria um formulário customizado do sistema com o código informado.
	 * @param s
	 * @param codeForm
	 * @throws Exception
	 */
	public WFRCustomForm(WFRSystem s, int codeForm) throws Exception{
		this.sys = s;
		this.code = codeForm;
		this.codeStr = String.valueOf(codeForm);
		this.resources = s.getResources();
	}
	@Override
	protected List<WFRComponent> createComponentsList() throws Exception{
		return null;
	}
	@Override
	public void updateLog(boolean ins, DBConnection dbc) throws Exception{
		return;
	}
}
