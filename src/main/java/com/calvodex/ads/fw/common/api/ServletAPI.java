package com.calvodex.ads.fw.common.api;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.json.JSONObject;

/**
 * Base of the API servlets: holds the URL-to-handler mapping and creates the handler of a mapping
 * entry. An entry names the handler class under CLASS and its method, which takes and returns a
 * JSONObject, under METHOD.
 */
public abstract class ServletAPI extends HttpServlet
{
    private static Logger logger = Logger.getLogger("ClientLogger");

    protected static JSONObject apiMapping;

    @Override
    public void init() throws ServletException
    {
        super.init();
        try
        {
            if (apiMapping == null)
            {
                apiMapping = RestAPIUtil.getServletAPIClass();
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception while initialing ServletAPI map :: ", ex);
        }
    }

    /**
     * Puts the handler instance under CLASS_INSTANCE and its method under METHOD_INSTANCE of the
     * given entry; an entry that already holds them is left as it is.
     */
    protected static Object createInstance(JSONObject mappingInfo) throws Exception
    {
        if (!mappingInfo.has("CLASS_INSTANCE"))
        {
            Class<?> handlerClass = Class.forName(mappingInfo.getString("CLASS"));
            Method method = handlerClass.getMethod(mappingInfo.getString("METHOD"), JSONObject.class);
            mappingInfo.put("METHOD_INSTANCE", method);
            mappingInfo.put("CLASS_INSTANCE", handlerClass.getDeclaredConstructor().newInstance());
        }
        return mappingInfo.get("CLASS_INSTANCE");
    }
}
