/*
 * Sends the app's requests through one shared asynchronous HTTP client, and all of its state is
 * static and shared by every caller. setUserInfo must run first, since it sets the token and the
 * base URL that each request path is appended to. post keeps its path as the record type and sends
 * the request. For hyphenated paths it then saves the record last given to setVinInfo with status
 * "0", using the context from setContext. Replies reach the caller's handler later.
 */
package velmetia.demo;

import android.content.Context;
import android.database.DatabaseUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import velmetia.demo.db.UserInfo;
import velmetia.demo.db.VinInfo;
import velmetia.demo.db.operateDB;

/**
 * 接口请求调用
 */
public class HttpApi {
	
    private static AsyncHttpClient client = new AsyncHttpClient();
    private static UserInfo userInfo=null;
    private static Context context=null;
    private static VinInfo vinInfo=null;
    private static String type="";
    private static String BASE_URL="";
    private static String API_TOKEN = "";
    public static void setTimeout(){
    	client.setTimeout(60000);
    }
    
    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    	type=url;
        client.post(getAbsoluteUrl(url), params, responseHandler);
        // Stage paths such as "body-works" contain a hyphen and save a row; "logout" does not, so
        // it saves nothing.
        if(url.contains("-"))
        {
        	saveParamsToDB();
        }
        
    }

    public static void download(String url, RequestParams params, FileAsyncHttpResponseHandler fileAsyncHttpResponseHandler) {
        client.get(getAbsoluteUrl(url), params, fileAsyncHttpResponseHandler);
    }
    private static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + "/api/" + relativeUrl;
    }
    private static void saveParamsToDB(){
    	VinInfo vinInfo=HttpApi.getVinInfo();
    	vinInfo.setType(HttpApi.getType());
    	vinInfo.setStatus("0");
    	operateDB db = new operateDB(context);
		db.saveVinInfo(vinInfo, " where vin =" + sqlLiteral(vinInfo.getVin())
					+" and type = " + sqlLiteral(vinInfo.getType())
					+" " );
    }

    private static String sqlLiteral(String value) {
    	// String.valueOf turns null into the text "null", which is then quoted like any other
    	// value. Inner single quotes are doubled, so O'Neil becomes 'O''Neil'.
    	return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

	public static void setContext(Context context) {
		HttpApi.context = context;
	}

	public static UserInfo getUserInfo() {
		return userInfo;
	}

	public static void setUserInfo(UserInfo userInfo) {
		setApiToken(userInfo.getToken());
		setBaseUrl(userInfo.getServerUrl());
		HttpApi.userInfo = userInfo;
	}

	public static void setType(String type) {
		HttpApi.type = type;
	}

	public static String getType() {
		return type;
	}

	public static VinInfo getVinInfo() {
		return vinInfo;
	}

	public static void setVinInfo(VinInfo vinInfo) {
		HttpApi.vinInfo = vinInfo;
	}

	public static void setBaseUrl(String url) {
		if(!url.startsWith("http")){
			HttpApi.BASE_URL = "http://"+url;
		}else{
			HttpApi.BASE_URL = url;
		}
		
	}

	public static void setApiToken(String api_token) {
		HttpApi.API_TOKEN = api_token;
	}

	public static String getApiToken() {
		return API_TOKEN;
	}
}
