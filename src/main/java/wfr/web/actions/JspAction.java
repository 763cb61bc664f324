package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

/**
 * Ação de uma página JSP protegida por JSPControllerTag: executa as verificações
 * de Action (saída, cache, autenticação, autorização, gestor) antes do corpo da página,
 * que é a própria saída da ação.
 */
public class JspAction extends Action
{
	private static final long serialVersionUID = 1L;

	public JspAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception
	{
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception
	{
		// o corpo da página JSP é gerado pelo container depois da tag
	}
}
