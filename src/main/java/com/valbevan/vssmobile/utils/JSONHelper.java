/*
 * Builds the JSON request bodies the app sends for login, registration, device management and push
 * settings, and parses one reply into a PushConfig. Each generate method copies its arguments into
 * a JSONObject or JSONStringer under fixed keys and returns the text. If building throws, it
 * prints the stack trace and returns the empty string instead. Callers get no exception, so an
 * empty result is their only sign of failure.
 */
package com.valbevan.vssmobile.utils;

import com.valbevan.vssmobile.entity.PushConfig;
import com.valbevan.vssmobile.entity.RegisterDevice;
import com.valbevan.vssmobile.entity.RegisterUser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class JSONHelper {

	/**
	 * Writes the fields in a fixed order with JSONStringer; the devicesn value is the devname
	 * argument, not a field of device. Any Exception, not only JSONException, is caught, so a null
	 * device also yields the empty string.
	 */
	public static String generateDevice(RegisterDevice device ,String devname){
		String s="";
        JSONStringer jsonStringer=new JSONStringer();
        try {
        	jsonStringer.object();
        	jsonStringer.key("token").value(device.getToken());
        	jsonStringer.key("devicesn").value(devname);
        	jsonStringer.key("pushtoken").value(device.getPushtoken());
        	jsonStringer.key("pushtype").value(device.getPushtype());
        	jsonStringer.key("server").value(device.getServer());
        	jsonStringer.endObject();
        	s=jsonStringer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}
    /**
     * Sends one token with many serials: the list becomes the devicesnlist array in iteration
     * order, with duplicates kept. Only JSONException is caught, so a null device or list throws
     * out of the method. JSONObject.put with a null value drops that key instead of writing null.
     */
    public static String generateDeviceList(RegisterDevice device,List<String> list){
    	String s="";
    	 try {
    	        JSONObject jsonObject=new JSONObject();
    	        jsonObject.put("token", device.getToken());
    	        JSONArray jsonArray=new JSONArray();
    	        for (String str:list) {
    	        	jsonArray.put(str);
				}
    	        jsonObject.put("devicesnlist", jsonArray);
    	        jsonObject.put("pushtoken",device.getPushtoken());
    	        jsonObject.put("pushtype", device.getPushtype());
    	        jsonObject.put("server", device.getServer());
    	        s=jsonObject.toString();
    	    } catch (JSONException e) {
    	        e.printStackTrace();
    	    }
    	return s;
    }
    /**
     * The devname argument is sent under the key token, not devicesn, and the sleep times go in
     * exactly as the PushConfig getters return them.
     */
    public static String generatePushConfig(String pushToken,String devname,PushConfig pushConfig){
    	String s="";
    	 try {
    	        JSONObject jsonObject=new JSONObject();
    	        jsonObject.put("pushtoken", pushToken);
    	        jsonObject.put("token", devname);
    	        jsonObject.put("bsleeptime", pushConfig.getBsleeptime());
    	        jsonObject.put("esleeptime", pushConfig.getEsleeptime());
    	        jsonObject.put("pushenable", pushConfig.getPushenable());
    	        jsonObject.put("sleepenable",pushConfig.getSleepenable());
    	        s=jsonObject.toString();
    	    } catch (JSONException e) {
    	        e.printStackTrace();
    	    }
    	return s;
    }
    /**
     * Carries only the pushtoken and token pair that generatePushConfig also sends, with no
     * settings.
     */
    public static String generateDownLoadConfig(String pushToken,String devname){
    	String s="";
    	try {
	        JSONObject jsonObject=new JSONObject();
	        jsonObject.put("pushtoken", pushToken);
	        jsonObject.put("token", devname);
	        s=jsonObject.toString();
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
    	return s;
    	
    }
    
    /**
     * Returns null when the text is not JSON, when state is missing or not a number, or when state
     * is not 0. With state 0, a new PushConfig is filled field by field. If a later field is
     * missing or mistyped, the exception is caught and the partly filled object is still returned.
     */
    public static PushConfig parseDownLoadConfig(String s){
    	PushConfig pushConfig = null;
    	try {
			JSONObject jsonObject =new JSONObject(s);	
			int state =jsonObject.getInt("state");
			if (state==0) {
				pushConfig = new PushConfig();
				String temp_bsleeptime = jsonObject.getString("bsleeptime");
				pushConfig.setBsleeptime(TimeUtil.transHour(temp_bsleeptime));//这里要把时间转换
				String temp_esleeptime = jsonObject.getString("esleeptime");
				pushConfig.setEsleeptime(TimeUtil.transHour(temp_esleeptime));
				pushConfig.setPushenable(jsonObject.getBoolean("pushenable"));
				pushConfig.setSleepenable(jsonObject.getBoolean("sleepenable"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return pushConfig;
    }
    
	/**
	 * Credentials are placed exactly as given; no hashing or trimming happens here.
	 */
	public static String generateLogin(String loginname,String password){
		 String jsonString="";
		    try {
		        JSONObject jsonObject=new JSONObject();
		        jsonObject.put("loginname", loginname  );
		        jsonObject.put("password", password);		      
		        jsonString=jsonObject.toString();
		    } catch (JSONException e) {
		        e.printStackTrace();
		    }
		    return jsonString;
	}
	
	public static String generateRegister(RegisterUser registerUser){
		 String jsonString="";
		    try {
		        JSONObject jsonObject=new JSONObject();
		        jsonObject.put("loginname", registerUser.getLoginname()  );
		        jsonObject.put("password", registerUser.getPassword());
		        jsonObject.put("email", registerUser.getEmail());
		        jsonObject.put("phone", registerUser.getPhone());
		        jsonObject.put("captcha", registerUser.getCaptcha());
		        jsonString=jsonObject.toString();
		    } catch (JSONException e) {
		        e.printStackTrace();
		    }
		    return jsonString;
	}
	
	/**
	 * type is written as a JSON number, and devicepsd goes under the key password.
	 */
	public static String generateAddDevice(String token,String devicesn,String devicename,String devicepsd,int type){
		 String jsonString="";
		    try {
		        JSONObject jsonObject=new JSONObject();
		        jsonObject.put("token",token);
		        jsonObject.put("devicesn",devicesn);	
		        jsonObject.put("devicename", devicename);
		        jsonObject.put("password", devicepsd);
		        jsonObject.put("type",type);		    
		        jsonString=jsonObject.toString();
		    } catch (JSONException e) {
		        e.printStackTrace();
		    }
		    return jsonString;
		
	}
	/**
	 * state is a string sent under devstate, unlike the numeric type of generateAddDevice.
	 */
	public static String generateUpdateDevice(String token,String devicesn,String devicename,String devicepsd,String  state){
		String jsonString = "";
		try {
	        JSONObject jsonObject=new JSONObject();
	        jsonObject.put("token", token);
	        jsonObject.put("devicesn", devicesn);
	        jsonObject.put("devicename", devicename);
	        jsonObject.put("password", devicepsd);
	        jsonObject.put("devstate", state);
	        jsonString=jsonObject.toString();
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
	    return jsonString;
	}
	
	public static String generateDeleteDevice(String token,String devicesn){
		String jsonString = "";
		try {
			 JSONObject jsonObject=new JSONObject();
		     jsonObject.put("token", token);
		     jsonObject.put("devicesn",devicesn);
		     jsonString=jsonObject.toString();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonString;
	}
	
	/**
	 * Smallest request body, holding only the session token, for example {"token":"abc"}.
	 */
	public static String generateGetDevice(String token){
		String jsonString="";
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("token", token);
			jsonString=jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonString;
	}
	
}
