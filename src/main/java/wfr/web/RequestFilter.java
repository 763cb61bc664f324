package wfr.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.WFRConfig;

/**
 * Prepara cada requisição da aplicação: o contexto de WFRConfig, a requisição e a
 * resposta correntes de HTMLInterface durante a requisição, e o trabalho das conexões
 * das interfaces da sessão, devolvidas ao pool quando a resposta está escrita.
 */
public class RequestFilter implements Filter
{
	@Override
	public void init(FilterConfig filterConfig)
	{
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		WFRConfig.setContext(request.getServletContext(), request);
		HTMLInterface.CURRENT_REQUEST.set(request);
		HTMLInterface.CURRENT_RESPONSE.set((HttpServletResponse) servletResponse);
		List<HTMLInterface> interfaces = Collections.emptyList();
		try
		{
			interfaces = getInterfaces(request);
			for (HTMLInterface htmlInterface : interfaces)
				htmlInterface.beginWork(request);
			chain.doFilter(servletRequest, servletResponse);
		}
		finally
		{
			// as que começaram o trabalho, ainda que a requisição tenha fechado a sessão, e as que ela abriu
			Set<HTMLInterface> working = new LinkedHashSet<HTMLInterface>(interfaces);
			working.addAll(getInterfaces(request));
			for (HTMLInterface htmlInterface : working)
				htmlInterface.endWork(request);
			HTMLInterface.CURRENT_REQUEST.remove();
			HTMLInterface.CURRENT_RESPONSE.remove();
		}
	}

	/** As interfaces que a sessão da requisição guarda, uma por sistema aberto. */
	private static List<HTMLInterface> getInterfaces(HttpServletRequest request)
	{
		List<HTMLInterface> interfaces = new ArrayList<HTMLInterface>();
		HttpSession session = request.getSession(false);
		if (session != null)
			for (String name : Collections.list(session.getAttributeNames()))
				if (session.getAttribute(name) instanceof HTMLInterface)
					interfaces.add((HTMLInterface) session.getAttribute(name));
		return interfaces;
	}

	@Override
	public void destroy()
	{
	}
}
