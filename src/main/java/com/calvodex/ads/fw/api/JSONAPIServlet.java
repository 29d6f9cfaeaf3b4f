package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.common.api.ServletAPI;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/******************************************************************************************************************************
 *
 *  Description 		: The class which handles the common responsibility of ServletAPI. This includes 01) Constructing the API mapping json
 *  							02) Creating class instances when required 03) executing the method based on the requested URL
 *
 ******************************************************************************************************************************/
@Deprecated
public class JSONAPIServlet extends ServletAPI
{
	
	private static Logger logger = Logger.getLogger("ClientLogger");
	
	/**
	 * Matches only paths with exactly one run of digits inside, e.g. "/users/42/reset" gives group
	 * 1 = "42"; a second number makes matches() fail.
	 */
	protected Pattern actionUrlPattern = Pattern.compile("[^\\d]+(\\d+)[^\\d]+");
	/**
	 * Needs exactly one run of digits, at the end of the path: "/users/42" gives "42".
	 */
	protected Pattern singleResourceUrlPattern = Pattern.compile("[^\\d]+(\\d+)$");
	/**
	 * Group 2 is the last path segment of word characters or dots: "/users/abc" gives "abc".
	 */
	protected Pattern textIdPattern = Pattern.compile("(.+\\/)([\\w.]+)");
	
	/**
	 * The method which constructs the api mapping json
	 * 
	 * 
	 *
	 ******************************************************************/
	public static void constructAPIMapping() {
		// On failure apiMapping keeps its previous value, possibly null, and the error is only
		// logged.
		try{
			apiMapping = com.calvodex.ads.fw.common.api.RestAPIUtil.getServletAPIClass();
		}
		catch(Exception ex){
			logger.log( Level.SEVERE, "Exception while initialing ServletAPI map :: ",ex );
		}		
	}
	
	public static JSONObject getApiMapping(){
		// Not synchronized, so concurrent first calls may each build the mapping; a failed build
		// leaves it null and is retried on the next call.
		if(apiMapping == null){
			constructAPIMapping();
		}
		return apiMapping;
	}
	
	/**
	 * The overridden method of HttpServlet class, this handles the request based on the method type 
	 *
	 * @param req  the HttpServletRequest instance
	 * @param resp the HttpServletResponse instance
	 * 
	 *
	 ******************************************************************/
	@Override
	protected void service( HttpServletRequest req, HttpServletResponse resp )throws ServletException, IOException{
		String method = req.getMethod();
		// Only these exact method names are dispatched; any other method gets no status or body
		// set here.
		switch(method){
		case "GET":
		case "HEAD" :
		case "POST" :
		case "PUT" : 
		case "DELETE":
		case "OPTIONS":
		case "TRACE":
		case "PATCH":
			processRequest(req, resp);
			break;
		}
	}
	
	/**
	 * The method which creates the class instance when the instance for the api  mapping is null
	 * 
	 * @param mappingInfo the json object which contains the class and method references for a requested URL
	 * @param request the HttpServletRequest instance
	 * 
	 * @return mappingInfo the mapping info which is populated with class instance 
	 *
	 ******************************************************************/
	private static synchronized JSONObject createInstance(JSONObject mappingInfo, HttpServletRequest request){
		try{
			String httpMethodName = request.getMethod().toUpperCase();
			// When present, the override header replaces the real method in choosing the
			// per-method entry.
			String headerValue =  request.getHeader("X-HTTP-Method-Override");
			if( null != headerValue){
				httpMethodName = headerValue.toUpperCase();
			}
			// If the mapping has no entry for that method, the whole mapping object is used as is.
			if(mappingInfo.has(httpMethodName)){
				mappingInfo = mappingInfo.getJSONObject(httpMethodName);
			}
			
			mappingInfo.put("isJSONAPIServlet",true);
			
			createInstance(mappingInfo);
		}catch(Exception ex){
			logger.log( Level.SEVERE, "Exception while creating instance for the requested URL ",ex );
			throw new IllegalStateException(ex.getMessage(), ex);
		}
		return mappingInfo;
	}
	
	/**
	 * The method which executes the method from the class instance
	 * 
	 * @param request  the HttpServletRequest instance
	 * @param response the HttpServletResponse instance
	 * 
	 *
	 ******************************************************************/
	
	private void processRequest(HttpServletRequest request, HttpServletResponse response){
		int respCode = 200;
		String actionTargetId = null;
		String singleResourceId = null;
		JSONObject resp = null;
		try{
			// Must come before the body or parameters are read, or the container's default
			// encoding applies.
			request.setCharacterEncoding("UTF-8");
			String urlPath = JSONAPIUtil.getURLPath(request); //here getting action url with childID
			// A trailing number is a single-resource id: "/users/42" becomes "/users/{id}"; a
			// DELETE on such a path answers 204.
			if(urlPath.matches(".+\\d+$")){ //checks whether the url ends with number.. This is done to handle the urls with single resource
				if(request.getMethod().equalsIgnoreCase("DELETE")){
					respCode = 204;
				}
				Matcher singleResourceUrlMatcher = singleResourceUrlPattern.matcher(urlPath);
				if(singleResourceUrlMatcher.matches()){
					singleResourceId = singleResourceUrlMatcher.group(1);
				}
				urlPath = urlPath.replaceFirst("\\d+$","{id}");
				
			} else{
				// Every "/digits/" segment is replaced, but the id is kept only when the path has
				// one run of digits: "/users/42/reset" becomes "/users/{id}/reset" with id 42.
				if(urlPath.matches(".+\\/\\d+\\/.+")){
					Matcher actionUrlMatcher = actionUrlPattern.matcher(urlPath);
					if(actionUrlMatcher.matches()){
						actionTargetId = actionUrlMatcher.group(1);
					}
					urlPath = urlPath.replaceAll("\\/\\d+\\/","/{id}/");
				}
			}
			// Only when the normalized path has no mapping is the last segment taken as a text id:
			// "/users/abc" becomes "/users/{id}".
			if(!apiMapping.has(urlPath) && urlPath.matches(".+\\/[\\w.]+")){
				Matcher textIdMatcher = textIdPattern.matcher(urlPath);
				if(textIdMatcher.matches()){
					singleResourceId = textIdMatcher.group(2);
				}
				urlPath = urlPath.replaceFirst("(.+\\/)([\\w.]+)","$1{id}");
			}
			final JSONObject requestObj = JSONAPIUtil.getRequest(request);
			// An action id replaces any "data" sent in the body; a single-resource id is added
			// only when the body has none.
			if(actionTargetId != null){
				requestObj.put("data",JSONAPIUtil.getResourceObject(null,actionTargetId));
			}			
			if(singleResourceId != null && !requestObj.has("data")){
				requestObj.put("data",JSONAPIUtil.getResourceObject(null,singleResourceId));
			}			
			logger.log( Level.INFO, " URL PATH :: {0}",urlPath );
			
			JSONObject mappingInfo = getMappingInfo(urlPath,apiMapping);
			if(mappingInfo.length() > 0){
				mappingInfo = !mappingInfo.has("CLASS_INSTANCE") ? createInstance(mappingInfo,request) : mappingInfo;			
				Object obj = mappingInfo.get("CLASS_INSTANCE");
				Method executionMethod = (Method)(mappingInfo.get("METHOD_INSTANCE"));	
				logger.log(Level.FINE, "Accessing URL: {0}, Class: {1}, Method : {2}", new String[]{urlPath,obj.getClass().getName(),executionMethod.getName()});
				resp = (JSONObject) executionMethod.invoke(obj,requestObj);
			} else{
				logger.log( Level.INFO, "ServletAPI unavailable for {0} ",urlPath);
			}
			
			// A null result is answered with 204 and an empty object; a non-empty "errors" array
			// then overrides either code with 422.
			if(resp == null){
				respCode = 204;
				resp = new JSONObject();
			}
			if(resp.has("errors") && resp.getJSONArray("errors").length() > 0){
				respCode = 422;
			}
			response.setStatus(respCode);
		}catch(Exception ex){
			logger.log( Level.SEVERE, "Exception while executing ServletAPI ", ex);
			// Any failure, including a handler instance that could not be created, is answered
			// with 422 carrying the exception message.
			resp = new JSONObject();
			resp.put("eSTATUS",ex.getMessage());
			JSONArray errorsArray = new JSONArray();
			errorsArray.put(JSONAPIUtil.getBaseErrorObject(ex.getMessage()));
			resp.put("errors", errorsArray);
			response.setStatus(422);
		}
		// Runs on both paths, so a body is written even after an exception.
		JSONAPIUtil.setResponseJSON(response, resp);
	}
	
	/**
	 * The method which return mapping Info
	 * 
	 * @param urlPath the url path 
	 * @param apiMapping the api mapping json
	 * 
	 *
	 ******************************************************************/
	protected JSONObject getMappingInfo(String urlPath, JSONObject apiMapping) throws JSONException{
		// An unmapped path yields an empty object, not null.
		JSONObject mappingInfos = new JSONObject();
		if(!apiMapping.has(urlPath)){
			return mappingInfos;
		}
		if(apiMapping.get(urlPath) instanceof JSONObject){
			return apiMapping.getJSONObject(urlPath);
		}
		// In array form each element holds one key and only its first key is read:
		// [{"GET":a},{"POST":b}] merges to {"GET":a,"POST":b}, with later duplicates winning; an
		// empty element makes keys().next() throw.
		JSONArray mappingArray =  apiMapping.getJSONArray(urlPath);
		for (int i = 0; i < mappingArray.length(); i++) {
			JSONObject mappingObj = mappingArray.getJSONObject(i);
			String key = mappingObj.keys().next();
			JSONObject value = mappingObj.getJSONObject(key);
			mappingInfos.put(key, value);
		}
		return mappingInfos;
	}
}
