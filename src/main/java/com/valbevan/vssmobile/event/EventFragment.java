/*
 * Shows security alarm events for a P2P camera in a pull-to-refresh list, filled from DynamoDB
 * query results that are turned into Event objects. A pull refresh asks for the first page for the
 * first locally stored P2P device and replaces the list. A tap on the footer fetches the next page
 * on a plain thread and appends it through a Handler. The filter dialog picks a device, date and
 * start/end time, and its confirm button runs a fresh first-page query. devicesn, beginTime,
 * endTime, lastKeyEvaluated and listEvent are shared by all three paths, and the Constants fields
 * keep the login token and the last filter choices between dialog openings.
 */
package com.valbevan.vssmobile.event;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.valbevan.vssmobile.MyUINavigationBar;
import com.valbevan.vssmobile.adapter.MyEventAdapter;
import com.valbevan.vssmobile.common.PullToRefreshListView;
import com.valbevan.vssmobile.db.DeviceInfoDBManager;
import com.valbevan.vssmobile.entity.DeviceInfo;
import com.valbevan.vssmobile.entity.Event;
import com.valbevan.vssmobile.push.EventDetailActivity;
import com.valbevan.vssmobile.push.PushSetupActivity;
import com.valbevan.vssmobile.s3.DynamoDBManager;
import com.valbevan.vssmobile.utils.Constants;
import com.valbevan.vssmobile.utils.DensityUtil;
import com.valbevan.vssmobile.utils.TimeUtil;
import com.valbevan.vssviewer.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/*
 * 安防告警 页面
 */
public class EventFragment extends Fragment{
	
	/**
	 * Set to the newest instance in onActivityCreated, so other code can reach this fragment, for
	 * example to call initLv.
	 */
	public static EventFragment instance=null;
	
	private MyUINavigationBar navigation;
	
	private PullToRefreshListView lv;//安防告警 List
	private TextView footer_text;//安防告警 List 加载更多
	private ProgressBar progressBar;//安防告警 List 加载更多
	
	/**
	 * Built on listEvent, which is changed in place and never reassigned, so notifyDataSetChanged
	 * is enough to redraw.
	 */
	private MyEventAdapter adapter;
	
	private Dialog dialog;//查询 告警 对话框
	
	//用于查询告警
	private Bundle bundle=null;
	
	/**
	 * Date and time captured once at creation; they are the starting values of the date and time
	 * pickers, not of the displayed filter text.
	 */
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	
	/**
	 * timer1 bounds a pull refresh to 30 s and timer2 bounds a filter query to 45 s; both post
	 * TIME_OUT to their own handler.
	 */
	private Timer timer1;//超时定时   刷新
	private Timer timer2;//超时定时   查询 
	private final int TIME_OUT=0;//超时
	
	private List<Event> listEvent;//存储告警对象的集合
	/**
	 * Page of raw items from the latest query; written from background threads.
	 */
	private List<Map<String, AttributeValue>>items=null;//云端返回的最新5条告警 的所有 内容
	/**
	 * devicesn, beginTime and endTime are the parameters of the current query; an empty beginTime
	 * means an untimed query, and load-more reuses them so its pages match the first one.
	 */
	private String devicesn="";//查询所需参数
	private String beginTime="";//查询所需参数
	private String endTime="";//查询所需参数
	
	/**
	 * Start key for the next page; null means the last query returned its final page, and
	 * load-more then refuses.
	 */
	private Map<String, AttributeValue> lastKeyEvaluated=null;//用于记录前一次查询的 进度  便于更新
	
	private View footer;
	
	/**
	 * Rebuilt from DeviceInfoDBManager on each refresh, on initLv and on dialog creation; it also
	 * backs the device list in the filter dialog.
	 */
	private List<String> listP2P;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_event,container,false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		instance=this;
		
		//获取当前时间的 年月日时分
		Calendar c = Calendar.getInstance(); 
		year=c.get(Calendar.YEAR); 
		month=c.get(Calendar.MONTH); 
		day=c.get(Calendar.DAY_OF_MONTH);
		hour = c.get(Calendar.HOUR_OF_DAY); 
		minute = c.get(Calendar.MINUTE); 
		// Kept so that createDialog can pass it to getLayoutInflater.
		bundle=savedInstanceState;
		
		listEvent=new ArrayList<Event>();
		navigation=(MyUINavigationBar)getView().findViewById(R.id.navigation_fragment_event);
		navigation.getBtn_left().setOnClickListener(onClick);
		navigation.getBtn_right().setOnClickListener(onClick);
		
		
		//获取本地 P2P摄像头的SN码 
		listP2P=new ArrayList<String>();
		List<DeviceInfo> listDevice=DeviceInfoDBManager.getP2PDeviceInfoList();
		for(DeviceInfo deviceInfo:listDevice){
			listP2P.add(deviceInfo.getUuid());
		}
		
		System.out.println(listP2P.size());
		// With no stored P2P device, devicesn stays empty.
		if(listP2P.size()!=0){
			devicesn=listP2P.get(0);
		}
		
		footer=LayoutInflater.from(getActivity()).inflate(R.layout.pull_to_refresh_load_more, null);
		footer_text=(TextView)footer.findViewById(R.id.load_more);//查看更多 or 已经到底部
		progressBar=(ProgressBar)footer.findViewById(R.id.pull_to_refresh_progress);//进度条

		//下拉刷新 List
		lv=(PullToRefreshListView)getView().findViewById(R.id.lv_fragment_event);
		adapter=new MyEventAdapter(getActivity(), listEvent, lv);
		
		// The footer is added before setAdapter; older ListView versions require that order.
		lv.addFooterView(footer);
		footer_text.setText(getResources().getString(R.string.p2refresh_footer_nodata));
		lv.setAdapter(adapter);
		
		/*
		 * 刷新 的 设定
		 */
		lv.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// An empty Constants.token means the user is not logged in, so no query is sent.
				if(!Constants.token.equals("")){
					// The device list is reread so that devices added since creation are counted.
					listP2P.clear();
					List<DeviceInfo> listDevice=DeviceInfoDBManager.getP2PDeviceInfoList();
					for(DeviceInfo deviceInfo:listDevice){
						listP2P.add(deviceInfo.getUuid());
					}
					if(listP2P.size()==0){
						Toast.makeText(getActivity(),getResources().getString(R.string.toast_add_device), Toast.LENGTH_SHORT).show();
						// Early exits still call onRefreshComplete, or the refresh header would
						// keep spinning.
						lv.onRefreshComplete();
					}else{
						// Clearing the times makes later load-more calls page through the untimed
						// query.
						beginTime="";//设置为刷新
						endTime="";//设置为刷新
						devicesn=listP2P.get(0);
						new MyAsyncTask().execute();
						
						// If no result arrives within 30 s, timeHandler1 ends the spinner; a late
						// result still replaces the list afterwards.
						timer1=new Timer();
						timer1.schedule(new TimerTask() {
							
							@Override
							public void run() {
								timeHandler1.sendEmptyMessage(TIME_OUT);
							}
						}, 30*1000);
					}
					
				}else{
					Toast.makeText(getActivity(),getResources().getString(R.string.sync_login_first), Toast.LENGTH_SHORT).show();
					lv.onRefreshComplete();
				}
				
			}
		});
		
		initLvListener();
		
	}
	
	//重新初始化数据 
	public void initLv(){
		// Reloads the device list, then starts a refresh when the user is logged in and has a
		// device, and clears Constants.isInit.
		listP2P.clear();
		List<DeviceInfo> listDevice=DeviceInfoDBManager.getP2PDeviceInfoList();
		for(DeviceInfo deviceInfo:listDevice){
			listP2P.add(deviceInfo.getUuid());
		}
		if(!Constants.token.equals("")){
			if(listP2P.size()!=0){
				lv.pullToRefreshManually();
				Constants.isInit=false;
			}else{
				Toast.makeText(getActivity(),getResources().getString(R.string.toast_add_device), Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(getActivity(),getResources().getString(R.string.sync_login_first), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Fetches the first untimed page for devicesn. doInBackground stores items and
	 * lastKeyEvaluated for load-more, and onPostExecute rebuilds listEvent on the UI thread.
	 */
	private class MyAsyncTask extends AsyncTask<Void, Void, List<Map<String, AttributeValue>>>{

		@Override
		protected List<Map<String, AttributeValue>> doInBackground(
				Void... params) {
			QueryResult result=null;
			try {
				//参数:lastKeyEvaluated=null  devicesn="SN----"
				result = DynamoDBManager.getListByDevice(null,devicesn);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(result!=null){
				items=result.getItems();//获得最新的告警信息 
				lastKeyEvaluated=result.getLastEvaluatedKey();//将该集合的 下一个值 作为标记 赋值给lastEvaluatedKey 
				Log.e("LAST", "success");
				return items;
			}else{
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(List<Map<String, AttributeValue>> result) {
			if(result!=null){
				// Cleared first, because a refresh replaces the list rather than appending to it.
				listEvent.clear();
				for(Map<String, AttributeValue> map:result){
					Event event=new Event();
					// Each item must carry all eleven attributes, numbers read with getN and text
					// with getS; a missing key throws from the chained call.
					event.setStatus(map.get("status").getN());
					event.setMediakey(map.get("mediakey").getS());
					event.setDevicesn(map.get("devicesn").getS());
					event.setExpiretime(map.get("expiretime").getS());
					event.setAlarmtime(map.get("alarmtime").getS());
					event.setAlarmtype(map.get("alarmtype").getN());
					event.setAlarmlevel(map.get("alarmlevel").getN());
					event.setMedianum(map.get("medianum").getN());
					event.setChannel(map.get("channel").getN());
					event.setMediaext(map.get("mediaext").getS());
					event.setAlarmdata(map.get("alarmdata").getS());
					listEvent.add(event);
				}
				
				Log.e("TAG", listEvent.size()+"");
				// The footer text comes from the total count: 0 gives "no data", a count that is
				// not a multiple of 5 (say 3) gives "all loaded", and 5 or 10 gives "click to load
				// more".
				if(listEvent.size()==0){
					footer_text.setText(getResources().getString(R.string.p2refresh_footer_nodata));
				}else if(listEvent.size()%5!=0){
					footer_text.setText(getResources().getString(R.string.p2refresh_footer_load_all));
				}else{
					footer_text.setText(getResources().getString(R.string.p2refresh_end_click_load_more));
				}
				footer.setVisibility(View.VISIBLE);
				
				adapter.notifyDataSetChanged();
				// The timeout is cancelled so it cannot fire after the list has already been
				// updated.
				if(timer1!=null){
					timer1.cancel();
					timer1=null;
				}
				lv.onRefreshComplete(getResources().getString(R.string.p2refresh_head_last_update)+TimeUtil.getCurrentTime());
			}else{
				if(timer1!=null){
					timer1.cancel();
					timer1=null;
				}
				Toast.makeText(getActivity(),getResources().getString(R.string.network_error_server), Toast.LENGTH_SHORT).show();
				lv.onRefreshComplete(getResources().getString(R.string.p2refresh_head_last_update)+TimeUtil.getCurrentTime());
			}
			
		}
		
	}
	
	/**
	 * Receives load-more results. what 0 carries a page in obj to append, and what 1 reports a
	 * failed query; either way the progress bar is swapped back for the footer text.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			 case 0:
				 List<Map<String, AttributeValue>> items=(List<Map<String, AttributeValue>>) msg.obj;
				 // Rows are appended, not cleared, so pages pile up under the earlier ones.
				 for(Map<String, AttributeValue> map:items){
						Event event=new Event();
						event.setStatus(map.get("status").getN());
						event.setMediakey(map.get("mediakey").getS());
						event.setDevicesn(map.get("devicesn").getS());
						event.setExpiretime(map.get("expiretime").getS());
						event.setAlarmtime(map.get("alarmtime").getS());
						event.setAlarmtype(map.get("alarmtype").getN());
						event.setAlarmlevel(map.get("alarmlevel").getN());
						event.setMedianum(map.get("medianum").getN());
						event.setChannel(map.get("channel").getN());
						event.setMediaext(map.get("mediaext").getS());
						event.setAlarmdata(map.get("alarmdata").getS());
						listEvent.add(event);
				 }
					
				 progressBar.setVisibility(View.GONE);
			     footer_text.setVisibility(View.VISIBLE);
				 // Unlike the refresh path, this checks the page size, not the total: a page of 2
				 // shows "all loaded", a page of 5 offers more.
				 if(items.size()<5){
					 footer_text.setText(getResources().getString(R.string.p2refresh_footer_load_all));
				 }else{
					 footer_text.setText(getResources().getString(R.string.p2refresh_end_click_load_more));
				 }
					
				 adapter.notifyDataSetChanged();
				 break;
			 case 1:
				 Toast.makeText(getActivity(),getResources().getString(R.string.network_error_server), Toast.LENGTH_SHORT).show();
			     footer_text.setVisibility(View.VISIBLE);
				 progressBar.setVisibility(View.GONE);
				 break;
			}
		};
	};
	
	//为List条目 添加监听事件 
	private void initLvListener(){
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer is itself a list row, so it is told apart from events by comparing
				// views.
				if(view==footer){
					if(lastKeyEvaluated!=null){
						// The progress bar replaces the footer text until the handler answers.
						progressBar.setVisibility(View.VISIBLE);
						footer_text.setVisibility(View.GONE);
						new Thread(){
							public void run() {
								QueryResult result=null;
								try {
									// The query kind matches the one that produced
									// lastKeyEvaluated: untimed when beginTime is empty, otherwise
									// the same time window.
									if(beginTime.equals("")){
										result = DynamoDBManager.getListByDevice(lastKeyEvaluated,devicesn);
									}else{
										result = DynamoDBManager.getListWithTimeByDevice(devicesn, beginTime,endTime,lastKeyEvaluated);
									}
									
								} catch (Exception e) {
									e.printStackTrace();
								}
								if(result!=null){
									// Overwritten with the new key; it becomes null once the final
									// page is reached.
									lastKeyEvaluated=result.getLastEvaluatedKey();//将该集合的 下一个值 作为标记 赋值给lastEvaluatedKey 
									items=result.getItems();//获得最新的告警信息 
									
									Message msg=new Message();
									msg.what=0;
									msg.obj=items;
									handler.sendMessage(msg);
								}else{
									handler.sendEmptyMessage(1);
								}
							};
						}.start();
					}else{
						Toast.makeText(getActivity(),getResources().getString(R.string.p2refresh_footer_load_all), Toast.LENGTH_SHORT).show();
					}
				}else{
					
					 // Position 0 is not an event row; row p maps to listEvent index p-1.
					 if(position!=0){
						 TextView tv_msg=(TextView)view.findViewById(R.id.msgtext_message_item_layout);
						 TextView tv_time=(TextView)view.findViewById(R.id.time_message_item_layout);
						 String time=tv_time.getText().toString();
						 String msg=tv_msg.getText().toString();
						 Event event=listEvent.get(position-1);
						 // medianum must be numeric text, or valueOf throws NumberFormatException.
						 int num=Integer.valueOf(event.getMedianum());
						 // The key of the last media file is mediakey_(medianum-1). For example
						 // mediakey "a:b", medianum "2" and mediaext ".jpg" give url "a:b_1.jpg"
						 // and pic_local "a_b_1.png".
						 String pic=event.getMediakey()+"_"+(num-1);//url=mediakey+"_"+"0(medianum-1)"+mediaext  pic_local=mediakey+"_"+"0(medianum-1).png"
						 String url=pic+event.getMediaext();
						 String pic_local=pic.replace(":", "_")+".png";
						 Intent intent=new Intent(getActivity(), EventDetailActivity.class);
						 intent.putExtra("alarmtime", event.getAlarmtime());
						 intent.putExtra("devicesn", event.getDevicesn());
						 intent.putExtra("alarmtype", event.getAlarmtype());
						 intent.putExtra("alarmdata", event.getAlarmdata());
						 
						 // With medianum 0 there is no media, so empty strings are sent for url
						 // and pic_local.
						 if(num!=0){
							 intent.putExtra("url", url);
							 intent.putExtra("pic_local", pic_local);
						 }else{
							 intent.putExtra("url", "");
							 intent.putExtra("pic_local", "");
						 }
						 
						 // msg and time are taken from the row's displayed text, not from the
						 // Event.
						 intent.putExtra("msg", msg);
						 intent.putExtra("time", time);
						 startActivity(intent);
						 System.out.println(position);
					 }
				}
			}
		});
	}
	
	
	private View.OnClickListener onClick=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each navigation button must carry a numeric tag: 1 opens the filter dialog and 2
			// opens push setup.
			int index = Integer.valueOf(v.getTag().toString());
			switch(index){
			  case 1://筛选按钮
				  dialog=createDialog();
				  dialog.show();
				  break;
			  case 2://推送设置  按钮
				  Intent intent=new Intent(getActivity(),PushSetupActivity.class);
				  startActivity(intent);
				  break;
			}
			
		}
	};
	
	/*
     * 刷新 超时 handler
     */
    private Handler timeHandler1 = new Handler() {
   	  // Only ends the refresh header and drops timer1; the query task keeps running.
   	  public void handleMessage(Message msg) {
               switch (msg.what) {
               case TIME_OUT:
            	       lv.onRefreshComplete();
            		   if(timer1!=null){
            			   timer1.cancel();
            			   timer1=null;
            		   }
            		   break;
               }
       };
    };
    
    /*
     * 查询 超时 handler
     */
    private Handler timeHandler2 = new Handler() {
    	  // Ends the header shown by refreshWithTime and drops timer2; the filter query keeps
    	  // running.
    	  public void handleMessage(Message msg) {
                switch (msg.what) {
                case TIME_OUT:
                	   lv.onRefreshComplete();
             		   if(timer2!=null){
             			   timer2.cancel();
             			   timer2=null;
             		   }
             		   break;
                }
        };
    };
	
	//点击 筛选按钮 弹出的对话框
	private Dialog createDialog(){
		// Each call builds a new filter dialog whose views are captured by the listeners below.
		LayoutInflater inflate=getLayoutInflater(bundle);
		final View view=inflate.inflate(R.layout.query_dialog, null);

		final TextView tvDevice=(TextView)view.findViewById(R.id.tv_devicesn_query_dialog);
		TextView tvTime=(TextView)view.findViewById(R.id.tv_time_query_dialog);
		final ListView lvDevice=(ListView)view.findViewById(R.id.lv_devicesn_query_dialog);
		//用于显示日期 的 textView
		final TextView tvDate=(TextView)view.findViewById(R.id.tv_date_query_dialog);
		//用于显示起始时间
		final TextView tvBegin=(TextView)view.findViewById(R.id.tv_begin_query_dialog);
		//用于显示结束时间
		final TextView tvEnd=(TextView)view.findViewById(R.id.tv_end_query_dialog);
		//用于显示被选中的DevcieSN
		final TextView tvDevicesn=(TextView)view.findViewById(R.id.tv_devicesn_confirm_query_dialog);
		
		Button btnCancel=(Button)view.findViewById(R.id.button_cancel_query_dialog);
		Button btnConfirm=(Button)view.findViewById(R.id.button_confirm_query_dialog);
		
		final LinearLayout layout=(LinearLayout)view.findViewById(R.id.layout_time_query_dialog);
		
		//对日期 和 时间 进行显示
		if(Constants.date.equals("")){
			tvDate.setText(TimeUtil.getCurrentDate());
		}else{
			tvDate.setText(Constants.date);
		}
		
		
		//重置查询参数 (取消时恢复, 供加载更多使用)
		final String[] lastQuery={devicesn,beginTime,endTime};
		devicesn="";
		beginTime="";
		endTime="";
		
		final Dialog dialog = new Dialog(getActivity(),R.style.query_dialog);
		dialog.setContentView(view);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				devicesn=lastQuery[0];
				beginTime=lastQuery[1];
				endTime=lastQuery[2];
			}
		});
		// The dialog sits at the top of the window, 65 dp (converted to pixels) down.
		Window win = dialog.getWindow();
		/*
		 * 设置弹出框的 位置
		 */
		WindowManager.LayoutParams params = win.getAttributes();
		params.x = 0;
		params.gravity=Gravity.TOP;
		params.y=DensityUtil.dip2px(getActivity(), 65);
		
		View.OnClickListener onClickListener=new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				  case R.id.tv_devicesn_query_dialog://选择Device
					  tvDevicesn.setVisibility(View.GONE);
					  lvDevice.setVisibility(View.VISIBLE);
					  layout.setVisibility(View.GONE);
					  break;
				  // Opening the time tab at once sets beginTime and endTime from the shown date
				  // and times, so confirming then runs a timed query even if no picker was used.
				  case R.id.tv_time_query_dialog://选择时间
					  tvDevicesn.setVisibility(View.GONE);
					  lvDevice.setVisibility(View.GONE);
					  layout.setVisibility(View.VISIBLE);
					  
					  //选择时间后,前台显示的时间 
					  String temp_beginTime=tvDate.getText().toString()+" "+tvBegin.getText().toString();
					  String temp_endTime=tvDate.getText().toString()+" "+tvEnd.getText().toString();
					  
					  //传递给后台备用 
					  beginTime=TimeUtil.transUTC(temp_beginTime+":00");
					  endTime=TimeUtil.transUTC(temp_endTime+":00");
					  break;
				  case R.id.tv_date_query_dialog://选择日期
					  
					  // The picker starts at the date captured at creation, not at the date
					  // currently shown.
					  DatePickerDialog date=new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
						  
						  //选中日期后 日期格式
						  @Override
						  public void onDateSet(DatePicker view, int year,
								  int monthOfYear, int dayOfMonth) {
							  // monthOfYear counts from 0 and is shifted by 1, and both parts are
							  // zero-padded: month index 2 and day 7 give "03" and "07".
							  String monthStr=(monthOfYear+1)+"";
							  if(monthOfYear+1<10){
								  monthStr="0"+monthStr;
							  }

							  String dayStr=dayOfMonth+"";
							  if(dayOfMonth<10){
								  dayStr="0"+dayStr;
							  }

							  String date=year+"-"+monthStr+"-"+dayStr;
							  //更新时间 
							  tvDate.setText(date);
							  
							  Constants.date=date;
							  //使用该方法 把前台时间 传到后台
							  String temp_beginTime=date+" "+tvBegin.getText().toString();
							  String temp_endTime=date+" "+tvEnd.getText().toString();
							  // Both bounds are recomputed because they include the date.
							  beginTime=TimeUtil.transUTC(temp_beginTime+":00");
							  endTime=TimeUtil.transUTC(temp_endTime+":00");
						  }
					  }, year, month, day);
					  date.show();
					  
					  break;
				  case R.id.tv_begin_query_dialog://开始 时间
					  // A 24-hour picker that starts at the creation time.
					  TimePickerDialog timePicker1=new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

						  //选中时间后 时间格式
						  @Override
						  public void onTimeSet(TimePicker view, int hourOfDay,
								  int minute) {
							  String hourStr=hourOfDay+"";
							  if(hourOfDay<10){
								  hourStr="0"+hourStr;
							  }
							  String minuteStr=minute+"";
							  if(minute<10){
								  minuteStr="0"+minuteStr;
							  }

							  String temp_beginTime=hourStr+":"+minuteStr;
							  // compareTime(begin, end) must be true; otherwise the old start time
							  // stays and a toast explains why.
							  boolean isOK=TimeUtil.compareTime(temp_beginTime, tvEnd.getText().toString());
							  
							  //校验时间
							  if(isOK){
								  tvBegin.setText(temp_beginTime);
								  // Saved in Constants so the next dialog shows the same start
								  // time.
								  Constants.begin_time=temp_beginTime;
								  beginTime=TimeUtil.transUTC(tvDate.getText().toString()+" "+temp_beginTime+":00");
							  }else{
								  Toast.makeText(getActivity(),getResources().getString(R.string.start_before_end),Toast.LENGTH_SHORT).show();
							  }
						  }
					  }, hour, minute, true);
					  timePicker1.show();
					  break;
				  case R.id.tv_end_query_dialog://结束 时间
					  TimePickerDialog timePicker2=new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

						  //选中时间后 时间格式
						  @Override
						  public void onTimeSet(TimePicker view, int hourOfDay,
								  int minute) {
							  String hourStr=hourOfDay+"";
							  if(hourOfDay<10){
								  hourStr="0"+hourStr;
							  }
							  String minuteStr=minute+"";
							  if(minute<10){
								  minuteStr="0"+minuteStr;
							  }

							  String temp_endTime=hourStr+":"+minuteStr;
							  // Checked against the current start text, with the new end as the
							  // second argument.
							  boolean isOK=TimeUtil.compareTime(tvBegin.getText().toString(),temp_endTime);
							  //校验时间
							  if(isOK){
								  tvEnd.setText(temp_endTime);
								  Constants.end_time=temp_endTime;
								  endTime=TimeUtil.transUTC(tvDate.getText().toString()+" "+temp_endTime+":00");
							  }else{
								  Toast.makeText(getActivity(), getResources().getString(R.string.end_after_start), Toast.LENGTH_SHORT).show();
							  }
						  }
					  }, hour, minute, true);
					  timePicker2.show();
					  break;
				  case R.id.button_cancel_query_dialog:
					  //关闭对话框  不做响应
					  dialog.cancel();
					  break;
				  case R.id.button_confirm_query_dialog:
					  //先校验登录状态
					  if(Constants.token.equals("")){
						  Toast.makeText(getActivity(), getResources().getString(R.string.sync_login_first), Toast.LENGTH_SHORT).show();
						  dialog.cancel();
					  }else{
						  //检验设备 是否为空 
						  devicesn=Constants.devicesn;
						  if(!devicesn.equals("")){
							  // If the query has not answered within 45 s, timeHandler2 ends the
							  // refresh header.
							  timer2=new Timer();
							  timer2.schedule(new TimerTask() {
								  
								  @Override
								  public void run() {
									  timeHandler2.sendEmptyMessage(TIME_OUT);
								  }
							  }, 45*1000);
							  
							  lv.refreshWithTime();
							  // 开始执行后台查询 
							  new AsyncTask<Void, Void, List<Map<String, AttributeValue>>>(){

								  @Override
								  protected List<Map<String, AttributeValue>> doInBackground(
										  Void... params) {
									  QueryResult result=null;
									  try {
										  // Untimed when no time was set, for example when the
										  // time tab and pickers were never opened.
										  if(beginTime.equals("")){
											  result = DynamoDBManager.getListByDevice(null,devicesn);
										  }else{
											  result = DynamoDBManager.getListWithTimeByDevice(devicesn, beginTime,endTime,null);
										  }

									  } catch (Exception e) {
										  e.printStackTrace();
									  }
									  if(result!=null){
										  items=result.getItems();//获得最新的告警信息 
										  lastKeyEvaluated=result.getLastEvaluatedKey();//将该集合的 下一个值 作为标记 赋值给lastEvaluatedKey 
										  return items;
									  }else{
										  return null;
									  }
								  }
								  @Override
								  protected void onPostExecute(
										  List<Map<String, AttributeValue>> result) {
									  // Cleared before the result is checked, so a failure leaves
									  // an empty list with the "no data" footer.
									  listEvent.clear();
									  if(result!=null){
										  for(Map<String, AttributeValue> map:result){
											  Event event=new Event();
											  event.setStatus(map.get("status").getN());
											  event.setMediakey(map.get("mediakey").getS());
											  event.setDevicesn(map.get("devicesn").getS());
											  event.setExpiretime(map.get("expiretime").getS());
											  event.setAlarmtime(map.get("alarmtime").getS());
											  event.setAlarmtype(map.get("alarmtype").getN());
											  event.setAlarmlevel(map.get("alarmlevel").getN());
											  event.setMedianum(map.get("medianum").getN());
											  event.setChannel(map.get("channel").getN());
											  event.setMediaext(map.get("mediaext").getS());
											  event.setAlarmdata(map.get("alarmdata").getS());
											  listEvent.add(event);
										  }
										  Log.e("TAG", "success");

										  // Same footer rule as a pull refresh, based on the total
										  // count.
										  if(listEvent.size()==0){
											  footer_text.setText(getResources().getString(R.string.p2refresh_footer_nodata));
										  }else if(listEvent.size()%5!=0){
											  footer_text.setText(getResources().getString(R.string.p2refresh_footer_load_all));
										  }else{
											  footer_text.setText(getResources().getString(R.string.p2refresh_end_click_load_more));
										  }

										  footer.setVisibility(View.VISIBLE);
										  adapter.notifyDataSetChanged();
										  if(timer2!=null){
											  timer2.cancel();
											  timer2=null;
										  }
										  lv.onRefreshComplete(getResources().getString(R.string.p2refresh_head_last_update)+TimeUtil.getCurrentTime());
									  }else{
										  footer_text.setText(getResources().getString(R.string.p2refresh_footer_nodata));
										  footer.setVisibility(View.VISIBLE);
										  adapter.notifyDataSetChanged();
										  if(timer2!=null){
											  timer2.cancel();
											  timer2=null;
										  }
										  Toast.makeText(getActivity(),getResources().getString(R.string.network_error_server), Toast.LENGTH_SHORT).show();
										  lv.onRefreshComplete(getResources().getString(R.string.p2refresh_head_last_update)+TimeUtil.getCurrentTime());
									  }
								  }
							  }.execute();
						  }else{
						      // With no device nothing is queried, and devicesn stays empty.
						      Toast.makeText(getActivity(), getResources().getString(R.string.select_time_device), Toast.LENGTH_SHORT).show();
						  }
						  //关闭对话框 
						  dialog.dismiss();
					  }
					  
					  break;
				}
				
				
			}
		};
		
		tvDevice.setOnClickListener(onClickListener);
		tvTime.setOnClickListener(onClickListener);
		tvDate.setOnClickListener(onClickListener);
		tvBegin.setOnClickListener(onClickListener);
		// The start and end text come from Constants; compareTime and transUTC read this text.
		tvBegin.setText(Constants.begin_time);
		tvEnd.setOnClickListener(onClickListener);
		tvEnd.setText(Constants.end_time);
		btnCancel.setOnClickListener(onClickListener);
		btnConfirm.setOnClickListener(onClickListener);
		
		
		//设置  设备的点击事件 
		listP2P.clear();
		List<DeviceInfo> listDevice=DeviceInfoDBManager.getP2PDeviceInfoList();
		for(DeviceInfo deviceInfo:listDevice){
			listP2P.add(deviceInfo.getUuid());
		}
		if(listP2P.size()!=0){
			if(Constants.devicesn.equals("")){
				Constants.devicesn=listP2P.get(0);
			}
		}
		
		// This local adapter shadows the list adapter field.
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(getActivity(), R.layout.item_devicesn,R.id.tv_item_devicesn, listP2P);
		lvDevice.setAdapter(adapter);
		lvDevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped serial goes to Constants.devicesn, which confirm reads.
				TextView tv=(TextView)view.findViewById(R.id.tv_item_devicesn);
				String temp_devicesn=tv.getText().toString();
				tvDevicesn.setText(temp_devicesn);
				Constants.devicesn=temp_devicesn;
				tvDevicesn.setVisibility(View.VISIBLE);
				lvDevice.setVisibility(View.GONE);
			}
			
		});
		
		return dialog;
	}
}
