/*
 * Builds Action instances by reflection from a class name, taken either from the caller or from a
 * request parameter. The name is normalized into a fully qualified class name, and the loaded
 * Class objects are cached in a static concurrent map shared by all threads.
 */
package wfr.web;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;

public class ActionFactory
{
    /**
     * Keys are the normalized names (first letter upper-cased, suffix appended), so "foo" and
     * "Foo" share one entry.
     */
    private static final Map<String, Class<?>> actions = new ConcurrentHashMap<String, Class<?>>();

    private ActionFactory() 
    {
        
    }

    /**
     * A null or blank name throws ERROR_UNSPECIFIED_ACTION. The class must have a public (request,
     * response, ServletContext) constructor, otherwise getConstructor throws. Exceptions thrown by
     * the Action constructor arrive wrapped in InvocationTargetException, and a class that is not
     * an Action fails the cast.
     */
    public static final Action getAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext, String strActionClass) throws Exception
    {
        if (strActionClass != null && strActionClass.trim().length() > 0)
        {
            Class<?> cls = getActionClass(strActionClass.trim());
            Constructor<?> ct = cls.getConstructor(new Class[] { HttpServletRequest.class, HttpServletResponse.class, ServletContext.class });
            return Action.class.cast(ct.newInstance(new Object[] { request, response, servletContext }));
        }
        else
        {
            throw new WFRException(ExceptionMessage.ERROR_UNSPECIFIED_ACTION);
        }

    }

    public static final Action getAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception
    {
        String strActionClass = request.getParameter(a.a(""));
        return getAction(request, response, servletContext, strActionClass);
    }

    private static Class<?> getActionClass(String strActionClass) throws Exception
    {
        strActionClass = strActionClass.trim();
        strActionClass = strActionClass.substring(0, 1).toUpperCase() + strActionClass.substring(1) + a.a("");

        Class<?> cls = actions.get(strActionClass);

        // Two threads may both load the class. The second lookup inside the lock keeps the first
        // stored entry, and each thread returns the Class it loaded.
        if (cls == null)
        {
            cls = Class.forName(a.a("") + strActionClass);
            synchronized (actions)
            {
                Class<?> cls2 = actions.get(strActionClass);
                if (cls2 == null)
                {
                    actions.put(strActionClass, cls);
                }

            }
        }

        return cls;
    }
}
