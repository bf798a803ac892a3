/*
 * Times five repair stages for a scanned vehicle and reports each finished stage to the server. A
 * scan fills the vin field. Checking a stage's toggle stores its start time in the local table
 * with an empty end time. Unchecking it computes the elapsed seconds, hands the record to HttpApi
 * and posts it. One shared response handler marks the confirmed row with status 1 and then resends
 * other stopped rows still at status 0. On start, the logged-in user's rows at status 0 are shown
 * again and confirmed rows are deleted.
 */
package velmetia.demo.activity_fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import velmetia.demo.HttpApi;
import velmetia.demo.R;
import velmetia.demo.db.UserInfo;
import velmetia.demo.db.VinInfo;
import velmetia.demo.db.operateDB;

import zuo.biao.library.base.BaseActivity;

public class MainActivity extends BaseActivity {

	private ToggleButton bodyButton;
	private ToggleButton paintButton;
	private ToggleButton mechanicalButton;
	private ToggleButton prepButton;
	private ToggleButton frameButton=null;
	private TextView txt_body=null;
	private TextView txt_paint;
	//进度条
	private View mProgressView;
	private TextView txt_prep;
	private TextView txt_mech;
	private TextView txt_frame;
	private Button scanBarcodeButton=null;
	private boolean isSave=false;
	private Button logOut;
	private TextView vin_textview;
	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void initView() {
		
	}

	@Override
	public void initData() {
		
	}

	@Override
	public void initEvent() {
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// HttpApi needs this context to save a stage row whenever a stage request is posted.
		HttpApi.setContext(this);
		vin_textview=findViewById(R.id.vin_textview);
		txt_body = findViewById(R.id.body_time);
		txt_frame = findViewById(R.id.frame_time);
		txt_mech = findViewById(R.id.mech_time);
		txt_paint = findViewById(R.id.paint_time);
		txt_prep = findViewById(R.id.prep_time);
		logOut=findViewById(R.id.logout_button);
		logOut.setOnClickListener(logoutListener);
		scanBarcodeButton=findViewById(R.id.scan_button);
		scanBarcodeButton.setOnClickListener(scanlistener);
		bodyButton = findViewById(R.id.body_button);
		bodyButton.setOnClickListener(bodyBtnListener);
		paintButton = findViewById(R.id.paint_button);
		paintButton.setOnClickListener(paintBtnListener);
		mechanicalButton = findViewById(R.id.mech_button);
		mechanicalButton.setOnClickListener(mechanicalBtnListener);
		prepButton = findViewById(R.id.prep_button);
		prepButton.setOnClickListener(prepBtnListener);
		frameButton = findViewById(R.id.frame_button);
		frameButton.setOnClickListener(frameBtnListener);
		mProgressView=findViewById(R.id.main_progress);
		// Runs after every view is bound, because it fills the labels and toggles. It also needs
		// HttpApi's user to be set already.
		initVinFromDB();
	}
	private void logoutSaveDataToDB(){
		UserInfo userInfo =HttpApi.getUserInfo();
		boolean isLast=false;
		operateDB db = new operateDB(this);
		// The where clause matches the stored user by server, name and password.
		db.saveUserInfo(userInfo , " where serverurl=" + sqlLiteral(userInfo.getServerUrl())+" and username="+ sqlLiteral(userInfo.getUsername())
				+" and password = "+ sqlLiteral(userInfo.getPassword()) + " ", 
				isLast);
	}
	private static String sqlLiteral(String value) {
		// Quotes a value for the hand-built where clauses; null becomes the quoted text 'null',
		// not SQL NULL.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	View.OnClickListener logoutListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The logout reply goes to the same handler as stage posts, and the activity finishes
			// without waiting for it.
			HttpApi.post("logout", getLogoutParames(), responseHandler);
			logoutSaveDataToDB();
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, LoginActivity.class);
			intent.putExtras(new Bundle());
			// Returns result code 1 with an empty bundle to the activity that started this one.
			setResult(1, intent);
			finish();
		}
	};
	View.OnClickListener bodyBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ToggleButton toggleBtn = (ToggleButton) v;
			// The toggle's new state picks the step: checked starts the stage, unchecked stops and
			// posts it. The type string also becomes the request path.
			if(toggleBtn.isChecked()) {
				saveDataToDB("body-works", txt_body,toggleBtn );
			} else {
				post("body-works", txt_body);
			}
		}
	};
	//开始flagtimer时不传数据
	private void saveDataToDB(String type, TextView tv, ToggleButton toggleBtn) {
		// Without a vin the start is refused and the toggle is turned back off, so no timer
		// appears to run.
		String vin = vin_textview.getText().toString().trim();
		if (vin.isEmpty()) {
			vin_textview.setError(null);
			vin_textview.setError("Please Scan a Barcode");
			toggleBtn.setChecked(false);
		} else {
			String startDate = getCurrentDate();
			// The label holds the start time until the stage stops; getParames reads it back from
			// here.
			tv.setText(startDate);
			VinInfo vinInfo = new VinInfo();
			vinInfo.setVin(vin);
			vinInfo.setType(type);
			vinInfo.setStart_time(startDate);
			// An empty end time marks a running stage, and both initVinFromDB and postOldData test
			// for it.
			vinInfo.setEnd_time("");
			operateDB db = new operateDB(this);
			// The row is keyed on vin and stage type.
			db.saveVinInfo(vinInfo,
					" where vin ="
							+ sqlLiteral(vin_textview.getText().toString())
							+ " and type = " + sqlLiteral(type) + " ");
		}
	}
	View.OnClickListener paintBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ToggleButton toggleBtn = (ToggleButton) v;
			if(toggleBtn.isChecked()) {
				saveDataToDB("paint-works", txt_paint,toggleBtn );
			} else {
				post("paint-works", txt_paint);
			}
		}
	};
	View.OnClickListener frameBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ToggleButton toggleBtn = (ToggleButton) v;
			if(toggleBtn.isChecked()) {
				saveDataToDB("framework-works", txt_frame,toggleBtn );
			} else {
				post("framework-works", txt_frame);
			}
		}
	};
	View.OnClickListener mechanicalBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ToggleButton toggleBtn = (ToggleButton) v;
			if(toggleBtn.isChecked()) {
				saveDataToDB("mechanical-works", txt_mech,toggleBtn );
			} else {
				post("mechanical-works", txt_mech);
			}
		}
	};
	View.OnClickListener prepBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ToggleButton toggleBtn = (ToggleButton) v;
			if(toggleBtn.isChecked()) {
				saveDataToDB("prep-works", txt_prep,toggleBtn );
			} else {
				post("prep-works", txt_prep);
			}
		}
	};
	
	private void updateParamsToDB(){
		VinInfo vinInfo =HttpApi.getVinInfo();
		// vinInfo is null until a timer has been stopped in this process, and after a failed or
		// refused reply.
		if(vinInfo!=null){
			operateDB db = new operateDB(this);
			// Marks only the row for the record last handed to HttpApi. Rows at status 1 are
			// deleted on the next initVinFromDB.
			db.updateWhere("vin", " set status=1 where vin ="
							+sqlLiteral(vinInfo.getVin())
							+ " and type = " + sqlLiteral(vinInfo.getType())
							+ " ");
		}
		
	}
	

	View.OnClickListener scanlistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			/* 用来标识请求的是哪个activity */
			int requestCode = 1;
			Intent intent = new Intent(MainActivity.this, ScanActivity.class);
			startActivityForResult(intent, requestCode);
		}
	};
	private void initVinFromDB(){
		operateDB db=new operateDB(this);
		// Reads every status-0 row of the current user. The vin field ends up showing the vin of
		// the last row read.
		List<VinInfo> vinInfoList=db.queryVinInfo("where username ="+sqlLiteral(HttpApi.getUserInfo().getUsername())+" and status=0");
		for (VinInfo vinInfo : vinInfoList) {
			vin_textview.setText(vinInfo.getVin());
			if("prep-works".equals(vinInfo.getType())){
				// An empty end time means the stage is still running, so its start is shown and
				// its toggle re-checked, and unchecking it later posts it. Otherwise the elapsed
				// seconds are shown, for example "150".
				if(vinInfo.getEnd_time().isEmpty())
				{
					txt_prep.setText(vinInfo.getStart_time());
					prepButton.setChecked(true);
				}else{
					txt_prep.setText(getDiffSeconds(vinInfo.getStart_time(), vinInfo.getEnd_time()));
				}
			}else if("paint-works".equals(vinInfo.getType())){
				if(vinInfo.getEnd_time().isEmpty())
				{
					txt_paint.setText(vinInfo.getStart_time());
					paintButton.setChecked(true);
				}else{
					txt_paint.setText(getDiffSeconds(vinInfo.getStart_time(), vinInfo.getEnd_time()));
				}
			}else if("mechanical-works".equals(vinInfo.getType())){
				if(vinInfo.getEnd_time().isEmpty())
				{
					txt_mech.setText(vinInfo.getStart_time());
					mechanicalButton.setChecked(true);
				}else{
					txt_mech.setText(getDiffSeconds(vinInfo.getStart_time(), vinInfo.getEnd_time()));
				}
			}
			else if("framework-works".equals(vinInfo.getType())){
				if(vinInfo.getEnd_time().isEmpty())
				{
					txt_frame.setText(vinInfo.getStart_time());
					frameButton.setChecked(true);
				}else{
					txt_frame.setText(getDiffSeconds(vinInfo.getStart_time(), vinInfo.getEnd_time()));
				}
			}else if("body-works".equals(vinInfo.getType())){
				if(vinInfo.getEnd_time().isEmpty())
				{
					txt_body.setText(vinInfo.getStart_time());
					bodyButton.setChecked(true);
				}else{
					txt_body.setText(getDiffSeconds(vinInfo.getStart_time(), vinInfo.getEnd_time()));
				}
			
			}
		}
		// Confirmed rows are deleted after the loop, which leaves only unsent and running stages
		// in the table.
		db.deleteWhere("vin", " where status =1 ");
	}
	
	private void postOldData(){
		operateDB db = new operateDB(this);
		// Unlike initVinFromDB, this query is not limited to the current user.
		List<VinInfo> vinInfos=db.queryVinInfo(" where status=0");
		for (VinInfo vinInfo : vinInfos) {
			// Running stages have no end time yet and are left until their own stop.
			if(vinInfo.getEnd_time().isEmpty()){
				continue;
			}else{
				// HttpApi holds a single current record, so each call replaces it before its post.
				// HttpApi.post also saves the row again with status 0, because these types contain
				// a hyphen.
				HttpApi.setVinInfo(vinInfo);
				HttpApi.post(vinInfo.getType(), getParamesFromVinInfo(vinInfo), responseHandler);
			}
		}
	}
	private String getCurrentDate(){
		// This pattern must match the one in getDiffSeconds, which parses these strings back.
		// Times use the device's default time zone.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-M-d HH:mm:ss");
		return sDateFormat.format(new Date());
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
		/*判断这个结果是否是想要的结果*/
		if( requestCode == 1)
		{
			if(data != null)
			{
				Bundle bundle =data.getExtras();
				if(bundle!=null)
				{
					if( resultCode == RESULT_OK )
					{
						// The scan result arrives under this key. Clearing the error removes the
						// hint that was set when a start was refused.
						String scanResult = bundle.getString("RESULT_QRCODE_STRING");	
						vin_textview.setText(scanResult);
						vin_textview.setError(null);
					}else{
						// Any non-OK result that carries extras counts as a failed scan.
						Toast.makeText(this, "Scanning fail!", Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	private RequestParams getLogoutParames(){
		RequestParams params = new RequestParams();
		params.put("api_token", HttpApi.getApiToken());
		return params;
	}
	private RequestParams getParamesFromVinInfo(VinInfo vinInfo){
		RequestParams params = new RequestParams();
		params.put("api_token", HttpApi.getApiToken());
		params.put("start_time", vinInfo.getStart_time());
		params.put("end_time", vinInfo.getEnd_time());
		// The elapsed time is recomputed from the stored strings rather than stored itself.
		params.put("elapsed_time", getDiffSeconds(vinInfo.getStart_time(), vinInfo.getEnd_time()));
		params.put("vin", vinInfo.getVin());
		return params;
	}
	/**
	 * For example, 10:00:00 to 10:02:30 on the same day gives "150".
	 */
	private String getDiffSeconds(String start, String end){
		String format[] = new String[] { "yyyy-M-d HH:mm:ss" };
		// Both strings must use the pattern written by getCurrentDate. Division truncates, so 2999
		// ms gives "2", and an end before the start gives a negative count.
		long diffMillis = DateUtils.parseDate(end, format).getTime()-DateUtils.parseDate(start, format).getTime();
		return Long.toString(diffMillis/1000);
	}
	private RequestParams getParames(TextView tv){
		// The end is now. The start is whatever the label shows, so the label must still hold a
		// start time from saveDataToDB or initVinFromDB.
		String endDate = getCurrentDate();
		String startDate = tv.getText().toString();
		RequestParams params = new RequestParams();
		params.put("api_token", HttpApi.getApiToken());
		params.put("start_time", startDate);
		params.put("end_time", endDate);
		String seconds=getDiffSeconds(startDate, endDate);
		// From here the label shows seconds rather than a time, so the next stop of this stage
		// needs a new start first.
		tv.setText(seconds);
		params.put("elapsed_time", seconds);
		
		params.put("vin", vin_textview.getText().toString());
		VinInfo vinInfo=new VinInfo();
		vinInfo.setStart_time(startDate);
		vinInfo.setEnd_time(endDate);
		vinInfo.setStatus("0");
		vinInfo.setVin(vin_textview.getText().toString());
		// The record left in HttpApi has no type yet; HttpApi.post fills it in from the path.
		// Setting it here works because this method runs as an argument of that call, before the
		// call itself.
		HttpApi.setVinInfo(vinInfo);
		return params;
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);
			// On API 13 and later the view is shown or hidden at once and then faded. The end
			// listener sets the visibility again once the fade finishes.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mProgressView.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});
		} else {
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	private void post(String url, TextView tv){
		// The network check here only prompts with the settings dialog when offline; the request
		// is sent in both cases.
		checkNetworkState();
		showProgress(true);
		HttpApi.post(url, getParames(tv), responseHandler);
	}
	private JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			Log.e("start","onStart====");
		}
		
	    @Override
	    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	    	Log.e("onSuccess","onSuccess====");
	        boolean isSuccess=false;    
	    	 StringBuilder builder = new StringBuilder();
		        for(Header h : headers){
		            builder.append(String.format(Locale.US, "%s : %s", h.getName(), h.getValue()));
		            builder.append("\n");
		        }
		        try {
					// A missing or non-boolean "success" field leaves isSuccess false, so the
					// reply counts as a refusal.
					isSuccess=response.getBoolean("success");
					
				} catch (JSONException e) {
				}
	        showProgress(false);
	        if(isSuccess){
	        	Toast.makeText(MainActivity.this,"success",Toast.LENGTH_SHORT).show();
	        	// Must run before postOldData, because postOldData replaces HttpApi's current
	        	// record.
	        	updateParamsToDB();
	        	// Resends stopped rows still at status 0 after a confirmed reply only, so a refusal
	        	// does not resend them again and again.
	        	postOldData();
	        }else{
	        	// The refused row stays at status 0, and no later reply may confirm it.
	        	HttpApi.setVinInfo(null);
	        }
	        Log.e("statuscode",String.format(Locale.US,  "statusCode:%s headers:%s response:%s", statusCode, builder.toString(), response));
	    }
	    @Override
	    public void onProgress(long bytesWritten, long totalSize) {
	        // 进度等等
	        Log.e("AsyncHttpRH", String.format("Progress %d from %d (%2.0f%%)", bytesWritten, totalSize, (totalSize > 0) ?  (bytesWritten * 1.0 / totalSize) * 100 : -1));

	    }

		@Override
	    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
			Log.e("onFailure","onFailure====");
	    	showProgress(false);
	    	// The failed row stays at status 0, and no later reply may confirm it.
	    	HttpApi.setVinInfo(null);
	        StringBuilder builder = new StringBuilder();
	        // Headers may be null on failure, so an empty array is iterated instead.
	        for(Header h : headers == null ? new Header[0] : headers){
	            builder.append(String.format(Locale.US, "%s : %s", h.getName(), h.getValue()));
	            builder.append("\n");
	        }
	        // The retry toast appears only when a network is available; otherwise
	        // checkNetworkState has already opened the settings dialog.
	        if(checkNetworkState()){
	        	Toast.makeText(MainActivity.this, "Please retry", Toast.LENGTH_SHORT).show();
	        }
	        Log.e("statusCode",String.format(Locale.US,  "statusCode:%s headers:%s", statusCode, builder.toString()),e );
			
		}
		
		@Override
	    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
			Log.e("onFailure","onFailure====");
			showProgress(false);
			// Same handling as the JSON failure above, for replies whose body is plain text.
			HttpApi.setVinInfo(null);
			StringBuilder builder = new StringBuilder();
	        for(Header h : headers == null ? new Header[0] : headers){
	            builder.append(String.format(Locale.US, "%s : %s", h.getName(), h.getValue()));
	            builder.append("\n");
	        }
	        if(checkNetworkState()){
	        	Toast.makeText(MainActivity.this, "Please retry", Toast.LENGTH_SHORT).show();
	        }
	        
	        Log.e("statusCode",String.format(Locale.US,  "statusCode:%s headers:%s", statusCode, builder.toString()),e );
		
		}
		@Override
		public void onRetry(int retryNo) {

		}
	};
	public boolean checkNetworkState()
	{
	    // True only when an active network exists and reports itself available. In every other
	    // case the settings dialog opens and false is returned.
	    boolean flag = false;
	    //得到网络连接信息
	    ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    //去进行判断网络是否连接
	    if (manager.getActiveNetworkInfo() != null)
	    {
	        flag = manager.getActiveNetworkInfo().isAvailable();
	    }
	    if (!flag)
	    {
	        setNetwork();
	    }
	    else
	    {
	        flag =true;
	    }
	    return flag;
	}
	public void setNetwork()
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setIcon(R.drawable.ic_launcher);
	    builder.setTitle("Internet Info");
	    builder.setMessage("Please open Wifi or Cellular data!");
	    builder.setPositiveButton("Set", new DialogInterface.OnClickListener()
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which)
	        {
	            Intent intent = null;
	            //先判断当前系统版本
	            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	            {   //3.0以上
	               // The "Set" button opens the Wi-Fi settings screen.
	               intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
	            }
	            startActivity(intent);
	        }
	    });
	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	           
	        }
	    });
	    builder.create();
	    builder.show();
	}
}
