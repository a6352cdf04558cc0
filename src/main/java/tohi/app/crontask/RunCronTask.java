/*
 * Pulls a JSON array of readings from a remote service over HTTP GET and stores each one as a
 * WATERPORT row. cronAction, and main in the same way, builds a request URL whose signature comes
 * from MD5Utils.encode over the user name, the current time in milliseconds and a fixed string,
 * then hands the URL to interfaceUtil. interfaceUtil reads the whole response and parses it into
 * Reading objects. It then writes each reading with a description chosen by its id and a memo
 * stamped with the sync time.
 */
package tohi.app.crontask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.server.SimpleCronTask;

public class RunCronTask extends SimpleCronTask {

	/**
	 * Every exception, whether from the connection, JSON parsing or saving, is caught at the end
	 * and printed, and rows saved before a failure remain.
	 */
	public static void interfaceUtil(String path, String data)
			throws IOException {
		try {
			URL url = new URL(path);
			// 打开连接对象
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			PrintWriter out = null;
			conn.setRequestMethod("GET");// 设置为GET请求类型
			// Both timeouts are 500000 ms, which is 500 seconds or about 8.3 minutes.
			conn.setReadTimeout(500000);//设置读取超时时间
			conn.setConnectTimeout(500000); //连接超时时间

			// 传递Http头消息
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded/charset=UTF-8");

			InputStream is = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = "";
			String strInfo="";
			// readLine drops line breaks, so the body is joined into one string before parsing.
			while ((line = br.readLine()) != null) {
				strInfo +=line;
			}
			is.close();
			conn.disconnect();
			
			System.out.println("完整结束");
			
			JSONArray jsarr = JSONArray.fromObject(strInfo);
			System.out.println(jsarr.toString());
			List<Reading> list = new ArrayList<>();
			for(int i=0;i<jsarr.size();i++) {
				JSONObject obj = (JSONObject) jsarr.get(i);
				Reading r = new Reading();
				r.Id = obj.getString("id");
				r.time = obj.getString("time");
				r.value = obj.getDouble("value");
				list.add(r);
			}
			
			MXServer mx = MXServer.getMXServer();
			MboSetRemote mboSet = mx.getMboSet("WATERPORT", mx.getSystemUserInfo());
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The time is formatted once, so every row of a run carries the same memo time.
			String nowDate = sdf.format(mx.getDate());
			for(int i=0;i<list.size();i++) {
				Reading r = list.get(i);
				MboRemote mbo = mboSet.addAtEnd();
				mbo.setValue("id", r.Id);
				// Matching ignores case, and an id other than these five leaves DESCRIPTION unset.
				if(r.Id.equalsIgnoreCase("H9760")) {
					mbo.setValue("DESCRIPTION", "时段出库流量");
				}
				if(r.Id.equalsIgnoreCase("R1183")) {
					mbo.setValue("DESCRIPTION", "实时坝下水位");
				}
				if(r.Id.equalsIgnoreCase("H9620")) {
					mbo.setValue("DESCRIPTION", "时段入库流量");
				}
				if(r.Id.equalsIgnoreCase("R1283")) {
					mbo.setValue("DESCRIPTION", "实时厂址水位");
				}
				if(r.Id.equalsIgnoreCase("R1083")) {
					mbo.setValue("DESCRIPTION", "实时坝上水位");
				}
				mbo.setValue("time", r.time);
				mbo.setValue("value", r.value.doubleValue());
				mbo.setValue("memo", nowDate+"  同步该记录！！！");
				// Saving inside the loop commits each row as it is added.
				mboSet.save();
			}
			
			mboSet.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void cronAction() {
		Date date;
		try {
			// The same millisecond value goes into the signed string and into the time parameter.
			date = new Date();
			System.out.println(date.getTime());
			String s = "demouser"+date.getTime()+"YOUR_SECRET";
			String d = MD5Utils.encode(s);
			String url = "http://waterdata.example:56022/getdata/all?Username=demouser&time="+ date.getTime()+"&signature="+d;
			System.out.println(url);
			interfaceUtil(url,"");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Runs the same steps as cronAction outside the scheduler, and interfaceUtil still needs
	 * MXServer to store the rows.
	 */
	public static void main(String[] args) {
		try {
			Date date = new Date();
			System.out.println(date.getTime());
			String s = "demouser"+date.getTime()+"YOUR_SECRET";
			String d = MD5Utils.encode(s);
			String url = "http://waterdata.example:56022/getdata/all?Username=demouser&time="+ date.getTime()+"&signature="+d;
			System.out.println(url);
			interfaceUtil(url,"");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	 /**
	  * Holds one parsed array element until it is written as a row.
	  */
	 static class Reading{
		String Id;
		String time;
		Double value;
		@Override
		public String toString() {
			return "Reading [Id=" + Id + ", time=" + time + ", value=" + value + "]";
		}
		 
	}
	 
}
