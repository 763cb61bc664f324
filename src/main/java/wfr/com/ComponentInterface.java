package wfr.com;

import java.util.List;

/**
 * Elemento do sistema que possui ações (sistema, formulário ou componente).
 */
public interface ComponentInterface {

	public List<WFRAction> getActions(String eventName);

	public WFRForm getForm();
}
