/*
 * Drives an ID-card reader from an Android screen: it powers the reader through a shell command,
 * opens a serial port obtained from the Application, and on each of two buttons runs a
 * find/select/read exchange with the card. The read response is parsed out of a shared receive
 * buffer into string fields (name, number, dates, photo) that the click handlers then pack into a
 * header/data message. getSJCJResponse posts that message to a SOAP service on a worker thread
 * while the click thread polls for the reply and appends the outcome to the on-screen text box.
 * InitDevice must succeed in onCreate before any click does work, and onDestroy closes the port
 * and powers the reader off.
 */
package com.belvolix.hxreaderid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import android_serialport_api.SerialPort;

import com.guoguang.jni.JniCall;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The message fields below are instance state shared by both buttons, and onReadIdResp writes the
 * card fields that the next message reads, so a click must read the card before it builds its
 * message.
 */
public class RepealActivity extends Activity {
	
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	
	protected Application mApplication;
	protected SerialPort mSerialPort = null;
	protected OutputStream mOutputStream;
	protected InputStream mInputStream;
	/**
	 * Capacity of mbysRecvBuffer; getIDWholeResp stops copying once this many bytes have been
	 * received.
	 */
	int miRecvBufSize = 3072;
	byte[] mbysRecvBuffer = new byte[miRecvBufSize];
	/**
	 * miRecvSize and miRecvOffset hold the same count after each chunk, and both are reset only
	 * when getIDWholeResp receives its first chunk, so a wait that gets no bytes leaves the
	 * previous response and its size in place.
	 */
	int miRecvSize = 0;
	int miRecvOffset = 0;
	EditText  mReception = null;
	/**
	 * Set from InitDevice in onCreate; both buttons refuse to read while it is false.
	 */
	boolean   mbIsInitOK = false;
	BroadcastReceiver mReceiver = null;
	
	/**
	 * Read by the worker thread when it runs, not captured at thread start, so it must be assigned
	 * before the thread is started.
	 */
	String sendSJCJProperty = "";
	String getSJCJResponse = "";
	
	String HEADER = "";
	String DATA = "";
	String PARA = "<PARA>备注信息1|备注信息2|备注信息3|。。。。<FILE>";
	String FILE = "<FILE><END>";
	String FILE1 = "";
	String FILE2 = "";
	String FILE3 = "";
	String JYLS = "";
	String YWLX = "004";
	String YWMA = "0001-C-04";
	String FQSJ = "";
	String FJBZ = "0";
	String GLYZJ = "";
	/**
	 * Fixed value placed second in every DATA block, after the value read from preferences.
	 */
	String SFZID = "F00000000000";
	String ZJHM = "";
	String XM = "";
	String XB = "";
	String MZ = "";
	String SR = "";
	String ZZ = "";
	String QF = "";
	String YXQX = "";
	/**
	 * Photo file name (the 18-character number plus _SFZ.jpg) and its Base64 content, set at the
	 * end of a successful card read.
	 */
	String ZPMC_SFZ = "";
	String ZPNR_SFZ = "";
	
	/**
	 * Spins on the clock instead of sleeping, so the calling thread stays busy for the whole
	 * delay.
	 */
	private void timeDelay(long cmillisecond){
		long fmillisecond=System.currentTimeMillis();
	    while((System.currentTimeMillis()-fmillisecond)<cmillisecond)
	    {}
	}
		
	/**
	 * Registers the screen receiver, wires both buttons and then opens the device; the buttons
	 * exist before InitDevice runs, but their handlers check mbIsInitOK first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repeal);
		
		// Only screen on and screen off broadcasts reach ScreenReceiver; it is unregistered in
		// onDestroy.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new ScreenReceiver();
        registerReceiver(mReceiver, filter);
		
		mReception = (EditText) findViewById(R.id.EditTextReception);
		
		Button buttonQuery = (Button) findViewById(R.id.btn_query);
		// 读卡和等待服务都要时间, 所以点击的处理不在界面线程里做, 一次只做一个
		buttonQuery.setOnClickListener(BackgroundClick.inBackground(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The query button sends business type 005 and code 0001-C-05; the repeal button
				// below is the same flow with 004, 0001-C-04 and a different preference key.
				if (mbIsInitOK)
				{
					// Blocks on serial I/O for the find, select and read steps; if the read fails,
					// ZJHM and XM keep the values of the last successful read, empty at first.
					onBtnReadID();
					
					HEADER = "";
					DATA = "";
					PARA = "<PARA>备注信息1|备注信息2|备注信息3|。。。。<END>";
					JYLS = "";
					YWLX = "005";
					YWMA = "0001-C-05";
					FQSJ = "";
					FJBZ = "0";
					
					SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					FQSJ = sDateFormat.format(new Date());
					// The serial number is the yyyyMMdd part of FQSJ followed by nine random
					// characters, 17 characters in all, and it is matched again in the reply
					// below.
					JYLS = FQSJ.substring(0, 8) + SoapAnalyse.getRandomString(9);
					
					// Order matters: serial, type, code, time and flag, the same order seen in the
					// fixed debug message inside getSJCJResponse.
					HEADER = SoapAnalyse.editHeader(HEADER, JYLS);
					HEADER = SoapAnalyse.editHeader(HEADER, YWLX);
					HEADER = SoapAnalyse.editHeader(HEADER, YWMA);
					HEADER = SoapAnalyse.editHeader(HEADER, FQSJ);
					HEADER = SoapAnalyse.editHeader(HEADER, FJBZ);
					
					// A non-empty debug entry changes the reply check; when it contains 1,
					// getSJCJResponse also sends a fixed message instead of this one.
					SharedPreferences preferences=getSharedPreferences("IPAddresst", Context.MODE_PRIVATE);
					String debug = preferences.getString("debug", null);
					
					preferences=getSharedPreferences("SelectAllow", Context.MODE_PRIVATE);
					// Query uses the SFZE004 key while repeal uses SFZE; a missing key gives null
					// here.
					GLYZJ = preferences.getString("SFZE004", null);
					
					DATA = SoapAnalyse.editData(DATA, GLYZJ);
					DATA = SoapAnalyse.editData(DATA, SFZID);
					DATA = SoapAnalyse.editData(DATA, ZJHM);
					DATA = SoapAnalyse.editData(DATA, XM);
					
					//将报文属性赋值
					sendSJCJProperty = SoapAnalyse.editSoapCmd(HEADER, DATA, PARA, "");
					
					//返回只交给本次请求, 超时后才到的返回不会成为下一次的结果
					final AtomicReference<String> reply = new AtomicReference<String>("");
					// The SOAP call runs on its own thread so this loop can give up on it; the
					// reply lands in the AtomicReference created for this click only.
					new Thread(){
						@Override  
						public void run(){
							reply.set(getSJCJResponse(sendSJCJProperty));
						}  		  
					}.start();
					
					// The counter adds 100 for each 200 ms sleep, so the loop stops after 31
					// sleeps, about 6.2 seconds, when no reply has come.
					int time_out = 0;
					while(true)
					{
						if(time_out > 3000)
						{
							showString("[请求超时]\n");
							break;	
						}
						else
						{
							MySleep(200);
							time_out += 100;
						}
						// An empty string means no reply yet; getSJCJResponse also returns empty
						// when the envelope has no response, which then ends in the timeout
						// message.
						getSJCJResponse = reply.get();
						if(getSJCJResponse.length() == 0)
						{
							continue;
						}
						if(debug != null && debug.length() > 0)
				        {
							showString("[查询请求]\n");
				        	// In debug mode 1 the sent message carries its own fixed serial, not
				        	// the current JYLS, so only the success word is required here.
				        	if(debug.indexOf("1") >= 0)
					        {
				        		// indexOf must be greater than 0, so the success word counts only
				        		// when it is not the very first character of the reply.
				        		if(getSJCJResponse.indexOf("成功") > 0 )
								{
									showString("[查询成功]\n");
								}
								else
								{
									showString("[查询失败]\n");
									showString(getSJCJResponse);
									showString("\n");
								}							
					        }
				        	else
				        	{
				        		if(getSJCJResponse.indexOf("成功") > 0 && getSJCJResponse.indexOf(JYLS) > 0)
								{
				        			showString("[查询成功]\n");
								}
								else
								{
									showString("[查询失败]\n");
									showString(getSJCJResponse);
									showString("\n");
								}			
				        	}
				        }
						else
						{
							showString("[查询请求]\n");
							// Outside debug the reply must contain both the success word and this
							// click's serial number to count as success.
							if(getSJCJResponse.indexOf("成功") > 0 && getSJCJResponse.indexOf(JYLS) > 0)
							{
								showString("[查询成功]\n");
							}
							else
							{
								showString("[查询失败]\n");
								showString(getSJCJResponse);
								showString("\n");
							}
						}						
						// Any reply, success or not, ends the polling after one report.
						break;
					}
					
					// Clears the per-request message state so the next click starts from empty
					// strings; the card fields are left as they are.
					HEADER = "";
					DATA = "";
					FILE1 = "";
					FILE2 = "";
					FILE3 = "";  
					getSJCJResponse = "";
					
				} else {
					showString("设备处于非正常状态, 无法读卡.\n");
				}
			}
		}));
		
		Button buttonRepeal = (Button) findViewById(R.id.btn_repeal);
		buttonRepeal.setOnClickListener(BackgroundClick.inBackground(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mbIsInitOK)
				{
					onBtnReadID();
					
					HEADER = "";
					DATA = "";
					PARA = "<PARA>备注信息1|备注信息2|备注信息3|。。。。<END>";
					JYLS = "";
					YWLX = "004";
					YWMA = "0001-C-04";
					FQSJ = "";
					FJBZ = "0";
					
					SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					FQSJ = sDateFormat.format(new Date());
					JYLS = FQSJ.substring(0, 8) + SoapAnalyse.getRandomString(9);
					
					HEADER = SoapAnalyse.editHeader(HEADER, JYLS);
					HEADER = SoapAnalyse.editHeader(HEADER, YWLX);
					HEADER = SoapAnalyse.editHeader(HEADER, YWMA);
					HEADER = SoapAnalyse.editHeader(HEADER, FQSJ);
					HEADER = SoapAnalyse.editHeader(HEADER, FJBZ);
					
					SharedPreferences preferences=getSharedPreferences("IPAddresst", Context.MODE_PRIVATE);
					String debug = preferences.getString("debug", null);
					
					preferences=getSharedPreferences("SelectAllow", Context.MODE_PRIVATE);
					// Repeal reads the administrator value from the SFZE key, unlike the query
					// button's SFZE004.
					GLYZJ = preferences.getString("SFZE", null);
					
					DATA = SoapAnalyse.editData(DATA, GLYZJ);
					DATA = SoapAnalyse.editData(DATA, SFZID);
					DATA = SoapAnalyse.editData(DATA, ZJHM);
					DATA = SoapAnalyse.editData(DATA, XM);
					
					//将报文属性赋值
					sendSJCJProperty = SoapAnalyse.editSoapCmd(HEADER, DATA, PARA, "");
					
					//返回只交给本次请求, 超时后才到的返回不会成为下一次的结果
					final AtomicReference<String> reply = new AtomicReference<String>("");
					new Thread(){
						@Override  
						public void run(){
							reply.set(getSJCJResponse(sendSJCJProperty));
						}
					}.start();
					
					int time_out = 0;
					while(true)
					{
						if(time_out > 3000)
						{
							showString("[请求超时]\n");
							break;	
						}
						else
						{
							MySleep(200);
							time_out += 100;
						}
						getSJCJResponse = reply.get();
						if(getSJCJResponse.length() == 0)
						{
							continue;
						}
						if(debug != null && debug.length() > 0)
				        {
							showString("[撤销请求]\n");
				        	if(debug.indexOf("1") >= 0)
					        {
				        		if(getSJCJResponse.indexOf("成功") > 0 )
								{
									showString("[撤销成功]\n");
								}
								else
								{
									showString("[撤销失败]\n");
									showString(getSJCJResponse);
									showString("\n");
								}							
					        }
				        	else
				        	{
				        		if(getSJCJResponse.indexOf("成功") > 0 && getSJCJResponse.indexOf(JYLS) > 0)
								{
				        			showString("[撤销成功]\n");
								}
								else
								{
									showString("[撤销失败]\n");
									showString(getSJCJResponse);
									showString("\n");
								}			
				        	}
				        }
						else
						{
							showString("[撤销请求]\n");
							if(getSJCJResponse.indexOf("成功") > 0 && getSJCJResponse.indexOf(JYLS) > 0)
							{
								showString("[撤销成功]\n");
							}
							else
							{
								showString("[撤销失败]\n");
								showString(getSJCJResponse);
								showString("\n");
							}
						}						
						break;			
					}
					
					HEADER = "";
					DATA = "";
					FILE1 = "";
					FILE2 = "";
					FILE3 = "";  
					getSJCJResponse = "";
					
				} else {
					showString("设备处于非正常状态, 无法读卡.\n");
				}
			}
		}));
		
		// The device is opened after the listeners are set; a failure only prints a message and
		// leaves both buttons inert.
		mbIsInitOK = InitDevice();
		if( ! mbIsInitOK)
		{
			showString("设备初始化失败, 请检查设备是否正确安装.\n");
		}		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onRestart()	{
		super.onRestart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	} 
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters the receiver first, then closes the port and writes the power-off value
		// through UnInitDevice.
		unregisterReceiver(mReceiver);
		UnInitDevice();
		super.onDestroy();
	}
	
	/**
	 * Returns true only when a serial port was obtained; the result of powerOn is printed but does
	 * not affect the returned value.
	 */
	protected boolean InitDevice()
	{
		powerOn();
		
		boolean bIsInitOK = true;
		
		if (mApplication == null)
		{
			mApplication = (Application) getApplication();
		}
		if (mApplication == null)
		{
			bIsInitOK = false;
		}
		else
		{  
			// Port opening is delegated to the Application, which also closes it in UnInitDevice;
			// the streams are taken once and reused by every exchange.
			mSerialPort = mApplication.openSerialPort();
			if (mSerialPort == null)
			{
				bIsInitOK = false;  
			}else {  
				mOutputStream = mSerialPort.getOutputStream();
				mInputStream = mSerialPort.getInputStream();
			}
		}
		return bIsInitOK;
	}
	
	/**
	 * Expects mApplication to be set, as InitDevice does before it can return true.
	 */
	protected void UnInitDevice()
	{
		mApplication.closeSerialPort();
		mApplication = null;
		mSerialPort = null;
		
		powerOff();
    }
	
	/**
	 * Writes 1 to the reader's sysfs node through a shell; returns the shell's result, 0 meaning
	 * success, or -1 when running the command throws.
	 */
	protected int powerOn()
	{
		int iResult = 0; 
		String[] cmdx = {"/system/bin/sh", "-c", "echo 1 > sys/HxReaderID_apk/hxreaderid"};	
		// Stays at ERR.JE only when execCommand throws, and is then printed after the failure
		// message.
		String strErrtxt = "ERR.JE";
		
		try {
			iResult = ShellExe.execCommand(cmdx);
			strErrtxt = ShellExe.getOutput();
		} catch (IOException e) {
			iResult = -1;
		}
		
		if(iResult == 0)
		{
			showString("设备上电成功.\n ");
		}
		else
		{
			showString("设备上电失败. ");
		}
		
		if( strErrtxt != null )
			showString(strErrtxt);
		
		showString("\n");
		
		return iResult;
	}
	
	/**
	 * Mirror of powerOn writing 0 to the same node; here the shell output is printed without a
	 * null check.
	 */
	protected int powerOff()
	{
		int iResult = 0;
		String[] cmdx = {"/system/bin/sh", "-c", "echo 0 > sys/HxReaderID_apk/hxreaderid"};				
		String strErrtxt = "ERR.JE";
		
		try {
			iResult = ShellExe.execCommand(cmdx);
			strErrtxt = ShellExe.getOutput();
		} catch (IOException e) {
			iResult = -1;
		}
		
		if(iResult == 0)
		{
			showString("设备下电成功 - ");
		}
		else
		{
			showString("设备下电失败 - ");
		}
		
		showString(strErrtxt);
		showString("\n");
		
		return iResult;
	}
	
	/**
	 * An interrupt is caught and printed, so the caller continues as if the full time had passed.
	 */
	protected void MySleep(long time)
	{
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	//点击的线程也会显示, 所以在界面线程里追加
	protected void showString(final String string)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				if(mReception != null)
				{
					mReception.append(string);
				}
			}
		});
	}
	
	/**
	 * Emits two lowercase hex digits per byte for the first size bytes, padding single digits with
	 * a zero: bytes 0x0A and 0xFF give 0aff.
	 */
	protected String data2hexstring(byte[] buffer, int size)
	{
		String dataString = new String();
		
		for (int i = 0; i < size; i++){
			if(1 == Integer.toHexString(buffer[i] & 0xff).length()){
				dataString += "0" ;
			}
			dataString += Integer.toHexString(buffer[i] & 0xff);
			
		}
		return dataString;
	}
			
	/**
	 * The bitmap is shown inline in the text box by covering the four placeholder characters with
	 * an ImageSpan; the append is posted to the UI thread like showString.
	 */
	protected void showBitmap(Bitmap bitmap)
	{
		//创建一个 ImageSpan 对象
		ImageSpan imgSpan = new ImageSpan(RepealActivity.this, bitmap);
		//创建一个 SpannableString对象，以便插入用 ImageSpan 对象封装的图像
		SpannableString spanString = new SpannableString("icon");
		//  用 ImageSpan 对象替换文本
		spanString.setSpan(imgSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		runOnUiThread(new Runnable() {
			public void run() {
				if(mReception != null)
				{
					mReception.append(spanString);
				}
			}
		});
	}
	
	/**
	 * Runs the three card steps in order, each one reading its answer into mbysRecvBuffer through
	 * getIDWholeResp before checking it.
	 */
	protected void onBtnReadID()
	{
		// The clear is posted before the status texts below, so it runs first on the UI thread and
		// each read starts with an empty box.
		runOnUiThread(new Runnable() {
			public void run() {
				mReception.setText(null);
			}
		});
		byte[] bysCmdFind = new byte[10];
		byte[] bysCmdSelect = new byte[10];
		byte[] bysCmdRead = new byte[10];
		
		// 寻卡
		showString("寻卡:");
		bysCmdFind[0] = (byte) 0xAA;
		bysCmdFind[1] = (byte) 0xAA;
		bysCmdFind[2] = (byte) 0xAA;
		bysCmdFind[3] = (byte) 0x96;
		bysCmdFind[4] = (byte) 0x69;
		bysCmdFind[6] = (byte) 0x03;
		bysCmdFind[7] = (byte) 0x20;
		bysCmdFind[8] = (byte) 0x01;
		bysCmdFind[9] = (byte) 0x22;
		// Up to 30 attempts, each waiting up to about 300 ms for an answer; if every attempt
		// misses, nothing is printed after the label and the select step runs anyway.
		for (int i = 0; i < 30; i++) {
			try {
				mOutputStream.write(bysCmdFind);
				mOutputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
				continue;
			}
			getIDWholeResp(200, 100);
			// Checks status bytes 7 to 9 of whatever the buffer holds, which may still be an older
			// response when nothing new arrived.
			if (onFindIdResp() == true) {
				showString("成功!\n");
				break;
			}
		}
		
		// 选卡
		showString("选卡:");
		bysCmdSelect[0] = (byte) 0xAA;
		bysCmdSelect[1] = (byte) 0xAA;
		bysCmdSelect[2] = (byte) 0xAA;
		bysCmdSelect[3] = (byte) 0x96;
		bysCmdSelect[4] = (byte) 0x69;
		bysCmdSelect[6] = (byte) 0x03;
		bysCmdSelect[7] = (byte) 0x20;
		bysCmdSelect[8] = (byte) 0x02;
		bysCmdSelect[9] = (byte) 0x21;
		try {
			mOutputStream.write(bysCmdSelect);
			mOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			showString("失败!\n");
			return;
		}
		// On failure the whole received frame is shown in hex to help tell what the reader
		// answered.
		getIDWholeResp(200, 100);
		if (onSelectIdResp() == false) {
			showString("失败, 返回数据:\n");
			showString(data2hexstring(mbysRecvBuffer, miRecvSize));
			showString("\n");
		} else {
			showString("成功!\n");

			// 读卡
			showString("读卡:\n");
			bysCmdRead[0] = (byte) 0xAA;
			bysCmdRead[1] = (byte) 0xAA;
			bysCmdRead[2] = (byte) 0xAA;
			bysCmdRead[3] = (byte) 0x96;
			bysCmdRead[4] = (byte) 0x69;
			bysCmdRead[6] = (byte) 0x03;
			bysCmdRead[7] = (byte) 0x30;
			bysCmdRead[8] = (byte) 0x10;
			bysCmdRead[9] = (byte) 0x23;
			try {
				mOutputStream.write(bysCmdRead);
				mOutputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			// The card data is much larger than the other answers, so this step waits up to 1000
			// ms instead of 200.
			getIDWholeResp(1000, 100);
			if (onReadIdResp() == false) {
				showString("读身份证信息失败!\n");
			}
		}
	}
	
	/**
	 * Fills mbysRecvBuffer from the serial stream until the frame length is reached, the buffer is
	 * full, or the total wait runs out; I/O errors only print a stack trace.
	 */
	protected void getIDWholeResp(long lWaitTotal, long lWaitStep) {
		int iReadTimes = 0;
		byte[] buffer = new byte[1024];
	
		int iLen1Len2 = 0;
	
		try {
			long lWait = 0;
			boolean bIsDataExists = true;
			while (true) {
				// 无数据时等待, 等待时间在整个接收过程中累计
				if (mInputStream.available() <= 0) {
					// The wait budget is shared over the whole receive, not reset after each
					// chunk; with total 200 and step 100 it sleeps at 0, 100 and 200, so it gives
					// up after about 300 ms without data.
					if (lWait <= lWaitTotal) {
						MySleep(lWaitStep);
						lWait += lWaitStep;
						continue;
					}
					bIsDataExists = false;
				}
	
				if (bIsDataExists == false) {
					return;
				}
	
				int size = mInputStream.read(buffer);
				if (size > 0) {
					iReadTimes++;
					// The first chunk of this call starts a new frame, discarding whatever the
					// previous exchange left in the counters.
					if (1 == iReadTimes) {
						miRecvSize = 0;
						miRecvOffset = 0;
					}	
					// Copies only what still fits, so a chunk that would overflow the 3072-byte
					// buffer is cut off and the loop then stops.
					int iCopySize = Math.min(size, miRecvBufSize - miRecvOffset);
					for (int i = 0; i < iCopySize; i++) {	
						mbysRecvBuffer[miRecvOffset + i] = buffer[i];
					}
					miRecvOffset += iCopySize;
					miRecvSize = miRecvOffset;	
					if (miRecvOffset >= miRecvBufSize) {
						break;
					}
					// Bytes 5 and 6 are read once as a big-endian length: 0x05 and 0x08 give 1288,
					// and the loop stops once 1288 + 7 = 1295 bytes are held.
					if (0 == iLen1Len2 && miRecvSize >= 7) {
						iLen1Len2 = mbysRecvBuffer[5] << 8;
						iLen1Len2 += mbysRecvBuffer[6] & 0xFF;
					}	
					if (0 != iLen1Len2 && (miRecvSize >= (iLen1Len2 + 7))) {
						break;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Succeeds only when bytes 7, 8 and 9 are 00, 00 and 9F.
	 */
	protected boolean onFindIdResp()
	{
		byte SW1;
		byte SW2;
		byte SW3;
		
		SW1 = mbysRecvBuffer[7];
		SW2 = mbysRecvBuffer[8];
		SW3 = mbysRecvBuffer[9];
		
		if ((SW1 == (byte) 0x00) && (SW2 == (byte) 0x00)
				&& ((byte) 0x9F == SW3)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Same check as onFindIdResp but expects 90 as the third status byte.
	 */
	protected boolean onSelectIdResp()
	{
		byte SW1;
		byte SW2;
		byte SW3;
		
		SW1 = mbysRecvBuffer[7];
		SW2 = mbysRecvBuffer[8];
		SW3 = mbysRecvBuffer[9];
		
		if ((SW1 == (byte) 0x00) && (SW2 == (byte) 0x00)
				&& ((byte) 0x90 == SW3)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Validates the read answer, then decodes fixed-width text fields starting at byte 16 and the
	 * photo after the text block, storing them in the message fields.
	 */
	protected boolean onReadIdResp()
	{
		byte SW1;
		byte SW2;
		byte SW3;
		
		SW1 = mbysRecvBuffer[7];
		SW2 = mbysRecvBuffer[8];
		SW3 = mbysRecvBuffer[9];
		
		// Anything under 1024 bytes is rejected before the status check, with a hex dump when some
		// data came.
		if (miRecvSize < 1024) {
			if (miRecvSize > 0) {
				showString(data2hexstring(mbysRecvBuffer, miRecvSize));
				showString("\n");
				showString("数据大小不对.\n");
			} else {
				showString("数据为空.\n");
			}
			return false;
		}
		
		if ((SW1 == (byte) 0x00) && (SW2 == (byte) 0x00)
				&& ((byte) 0x90 == SW3)) {
			// ok
		} else {
			showString(data2hexstring(mbysRecvBuffer, miRecvSize));
			showString("\n");
			showString("状态码不对.\n");
			return false;
		}
		
		// A short system acknowledgement tone marks a good read; the generator is released right
		// after.
		ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
		toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK);
		MySleep(50);
		toneGenerator.stopTone();
		toneGenerator.release();
		
		int iOffset = 16;
		byte[] bysNameT, bysName = new byte[30];
	    byte[] bysSexCode = new byte[2];
	    byte[] bysNationCode = new byte[4];
	    byte[] bysBirth = new byte[16];
	    byte[] bysBeginDate = new byte[16];
	    byte[] bysEndDate = new byte[16];
	    byte[] bysIssueT, bysIssue = new byte[30];
	    byte[] bysAddr = new byte[70];
	    byte[] bysIdCode = new byte[18];
	    String sDate = "";
	    String string = "";
	    int j = 0;

	    // Bytes 10-11, 12-13 and 14-15 hold the text, photo and fingerprint sizes as big-endian
	    // pairs; the high byte is not masked, so a high byte of 0x80 or more gives a negative
	    // size.
	    int iTextSize = mbysRecvBuffer[10];
	    iTextSize = (iTextSize << 8) + (mbysRecvBuffer[11] & 0xFF);
	    
	    int iPhotoSize = mbysRecvBuffer[12];
	    iPhotoSize = (iPhotoSize << 8) + (mbysRecvBuffer[13] & 0xFF);
	    
	    int iFingerSize = mbysRecvBuffer[14];
	    iFingerSize = (iFingerSize << 8) + (mbysRecvBuffer[15] & 0xFF);
	    
	    // 姓名
	    j = 0;
	    // 按UTF-16LE字符(两个字节)取, 去掉空格(20 00)和空字符(00 00)
	    for (int i = 0; i < 30; i += 2) {
	        // Text is in two-byte little-endian characters, so the 30 bytes at offsets 16 to 45
	        // are scanned in pairs and padding pairs are dropped.
	        if (mbysRecvBuffer[i + iOffset] == 0x20 && mbysRecvBuffer[i + iOffset + 1] == 0x00)  {
	            continue;
	        } else if (mbysRecvBuffer[i + iOffset] == 0x00 && mbysRecvBuffer[i + iOffset + 1] == 0x00) {
	            continue;
	        } else {
	            bysName[j] = mbysRecvBuffer[i + iOffset];
	            bysName[j + 1] = mbysRecvBuffer[i + iOffset + 1];
	            j += 2;
	        }
	    }
	    // Trims the kept pairs to their real length so no padding is decoded into the name.
	    bysNameT = new byte[j];
	    System.arraycopy(bysName, 0, bysNameT, 0, j);
	    
	    showString("姓名: ");
	    try {
	        XM = new String(bysNameT,"UTF-16LE");
	        showString(XM);
	    } catch (UnsupportedEncodingException e) {
	        e.printStackTrace();
	    }
	    showString("\n");
	    iOffset = iOffset + 30;
	    
	    // 性别-1个字节
	    j = 0;
	    // The ASCII fields drop every 0x00 byte, turning each two-byte character into one byte, so
	    // 2 bytes give one sex character and 4 give two nation characters.
	    for (int i = 0; i < 2; i++) {
	        if (mbysRecvBuffer[i + iOffset] == 0x00) {
	            continue;
	        } else {
	            bysSexCode[j] = mbysRecvBuffer[i + iOffset];
	            j++;
	        }
	    }
	    
	    showString("性别代码: ");
	    string = new String(bysSexCode);
	    // substring needs at least one character here; a field that is all zero bytes still yields
	    // a string of zero characters from new String, so it does not throw.
	    XB = string.substring(0,1);
	    showString(XB);
	    showString("\n");
	    iOffset = iOffset + 2;
	    
	    // 民族
	    j = 0;
	    for (int i = 0; i < 4; i++) {
	        if (mbysRecvBuffer[i + iOffset] == 0x00) {
	            continue;
	        } else {
	            bysNationCode[j] = mbysRecvBuffer[i + iOffset];
	            j++;
	        }
	    }
	    
	    showString("民族代码: ");
	    string = new String(bysNationCode);
	    MZ = string.substring(0,2);
	    showString(MZ);
	    showString("\n");
	    iOffset = iOffset + 4;
	    
	    // 生日
	    j = 0;
	    for (int i = 0; i < 16; i++) {
	        if (mbysRecvBuffer[i + iOffset] == 0x00) {
	            continue;
	        } else {
	            bysBirth[j] = mbysRecvBuffer[i + iOffset];
	            j++;
	        }
	    }
	    
	    showString("出生日期: ");
	    string = new String(bysBirth);
	    // Sixteen bytes of birth date reduce to eight ASCII digits after the zero bytes are
	    // dropped.
	    SR = string.substring(0,8);
	    showString(SR);
	    showString("\n");
	    iOffset = iOffset + 16;
	    
	    // 住址
	    j = 0;
	    // Unlike the name, the 70-byte address is copied whole, so trailing padding is decoded as
	    // well into 35 characters.
	    for (int i = 0; i < 70; i++) {
	        bysAddr[j] = mbysRecvBuffer[i + iOffset];
	        j++;
	    }
	    
	    showString("地址: ");
	    try {
	        ZZ = new String(bysAddr,"UTF-16LE");
	        showString(ZZ);
	    } catch (UnsupportedEncodingException e) {
	        e.printStackTrace();
	    }
	    showString("\n");
	    iOffset = iOffset + 70;
	    
	    // 身份证号
	    j=0;
	    // Thirty-six bytes reduce to the 18-character number; ZJHM then feeds the DATA block and
	    // the photo file name.
	    for (int i = 0; i < 36; i++) {
	        if (mbysRecvBuffer[i + iOffset] == 0x00) {
	            continue;
	        } else {
	            bysIdCode[j] = mbysRecvBuffer[i + iOffset];
	            j++;
	        }
	    }
		
	    string = new String(bysIdCode);
	    ZJHM = string.substring(0,18);
	    showString("身份证号: ");
	    showString(string.substring(0, 18));
	    showString("\n");
	    iOffset = iOffset + 36;
	    
	    // 签发机关
	    j = 0;
	    // 按UTF-16LE字符(两个字节)取, 去掉空格(20 00)和空字符(00 00)
	    for (int i = 0; i < 30; i += 2) {
	        // The issuing office at offsets 174 to 203 uses the same pair-skipping rule as the
	        // name.
	        if (mbysRecvBuffer[i + iOffset] == 0x20 && mbysRecvBuffer[i + iOffset + 1] == 0x00) {
	            continue;
	        } else if (mbysRecvBuffer[i + iOffset] == 0x00 && mbysRecvBuffer[i + iOffset + 1] == 0x00) {
	            continue;
	        } else {
	            bysIssue[j] = mbysRecvBuffer[i + iOffset];
	            bysIssue[j + 1] = mbysRecvBuffer[i + iOffset + 1];
	            j += 2;
	        }
	    }
	    
	    showString("签发机关: ");
	    bysIssueT = new byte[j];
	    System.arraycopy(bysIssue, 0, bysIssueT, 0, j);
	    try {
	        QF = new String(bysIssueT,"UTF-16LE");
	         showString(QF);
	     } catch (UnsupportedEncodingException e) {
	         e.printStackTrace();
	     }
	    showString("\n");
	    iOffset = iOffset + 30;
	    
	    // 有效期限-开始日期
	    j = 0;
	    for (int i = 0; i < 16; i++) {
	        if (mbysRecvBuffer[i + iOffset] == 0x00) {
	            continue;
	        } else {
	            bysBeginDate[j] = mbysRecvBuffer[i + iOffset];
	            j++;
	        }
	    }
	    
	    // Dates are rewritten with dots, so begin YYYYMMDD and end YYYYMMDD become
	    // YYYY.MM.DD－YYYY.MM.DD using the full-width dash added below.
	    string = new String(bysBeginDate);
	    sDate = string.substring(0,8);
	    YXQX = sDate.substring(0,4);
	    YXQX += ".";
	    YXQX += sDate.substring(4,6);
	    YXQX += ".";
	    YXQX += sDate.substring(6,8);
	    YXQX += "－";
	    iOffset = iOffset + 16;
	    
	    // 有效期限-结束日期
	    j = 0;
	    for (int i = 0; i < 16; i++) {
	        if (mbysRecvBuffer[i + iOffset] == 0x00) {
	            continue;
	        } else {
	            bysEndDate[j] = mbysRecvBuffer[i + iOffset];
	            j++;
	        }
	    }
	    sDate = new String(bysEndDate);
	    sDate = sDate.substring(0,8);
	    YXQX += sDate.substring(0,4);
	    YXQX += ".";
	    YXQX += sDate.substring(4,6);
	    YXQX += ".";
	    YXQX += sDate.substring(6,8);
	    
	    showString("有效日期: ");
	    showString(YXQX);
	    showString("\n");
	    iOffset = iOffset + 16;
	    
	    // 头像
	    byte[] wlt = new byte[1024];
	    // Fixed output size handed to JniCall.hxgc_Wlt2Bmp; the filled array is then decoded as a
	    // whole by BitmapFactory.
	    byte[] bmp = new byte[38862];
	    
	    // The photo starts right after the text block at iTextSize + 16 and is copied up to 1024
	    // bytes, stopping early at the end of the received data.
	    for (int i = 0; i < iPhotoSize && i < wlt.length; i++) {
	        int iSrc = iTextSize + 16 + i;
	        if (iSrc < 0 || iSrc >= miRecvSize) {
	            break;
	        }
	        wlt[i] = mbysRecvBuffer[iSrc];
	    }
	    JniCall.hxgc_Wlt2Bmp(wlt, bmp, 0);
	    
	    Bitmap bitmap = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
	    
	    // The file name is built from the first 18 characters of the number read above.
	    ZPMC_SFZ = ZJHM.substring(0,18) + "_SFZ.jpg";
	    ZPNR_SFZ = SoapAnalyse.BitmapToBase64(bitmap);
	    
	    showBitmap(bitmap);
	    showString("\n");

	    // 指纹
	    if (iFingerSize == 0) {
	        // Only the fingerprint size decides this line; no fingerprint data is parsed.
	        showString("指纹: 无.\n");
	    } else {
	        showString("指纹: 有.\n");
	    }
	    
	    return true;
	}
	
	/**
	 * Sends a fixed 16-byte frame and waits up to 5000 ms in 100 ms steps, returning true as soon
	 * as a read chunk ends with byte value 3.
	 */
	protected boolean PreRead()
	{
		try {
			mOutputStream.write(new byte[]
					{0x02, 0x30, 0x30, 0x30, 0x34, 0x33, 0x32, 0x32, 0x34, 0x30,
					0x30, 0x30, 0x30, 0x31, 0x36, 0x03});
			mOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		byte[] buffer = new byte[1024];
		long lWaitTotal = 5000;
		long lWaitStep = 100;
		long lCurWait = 0;
		int size = 0;
		
		try {
			while(true){
				if(mInputStream.available() > 0){
					size = mInputStream.read(buffer);
					// Only the last byte of each chunk is checked, so a chunk that ends otherwise
					// just continues the loop without adding to the wait.
					if(3 == buffer[size - 1]){
						return true;
					}
				}else{
					if(lCurWait < lWaitTotal){
						MySleep(lWaitStep);
						lCurWait += lWaitStep;			
					}else{
						break;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
     * 向数据采集服务提交报文
     * @param ywMsg 未使用, 提交的是 sendSJCJProperty
     * @return ret 服务返回内容, 调用失败时为错误信息
     */
    private String getSJCJResponse(String ywMsg) {
    	
    	// The host comes from the service entry saved under IPAddresst; port 8701 and the service
    	// path are fixed.
    	preferences=getSharedPreferences("IPAddresst", Context.MODE_PRIVATE);
		editor = preferences.edit();
		String SHOW_IP = preferences.getString("service", null);
		
		String SERVICE_URL = "http://" + SHOW_IP + ":8701/SJCJService.asmx";
		String methodName = "Dataplatform";
		
		String ret = ""; 
		
		HttpTransportSE httpTransport = new HttpTransportSE(SERVICE_URL);
		httpTransport.debug = true;
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		
		//http://SJCJService/命名空间地址
		SoapObject soapObject = new SoapObject("http://SJCJService/", methodName);  // 方法名
		// The service id sent is always 004, for both the query and the repeal button.
		soapObject.addProperty("ywid", "004");
		
		preferences=getSharedPreferences("IPAddresst", Context.MODE_PRIVATE);
		editor = preferences.edit();
		String debug = preferences.getString("debug", null);
		
		if(debug != null && debug.length() > 0)
        {
        	// With a debug value containing 1 a fixed sample message replaces sendSJCJProperty,
        	// which is why the callers then skip the serial-number check.
        	if(debug.indexOf("1") >= 0)
	        {
        		String test_sendSJCJProperty = "<HEADER>20150617070120001|004|0001-C-04|20140916105542|0<DATA>GLYZJ_PLACEHOLDER|421202200801|42120220080123187X|陈某某<PARA>备注信息1|备注信息2|备注信息3|。。。。<END>";
        		soapObject.addProperty("ywMsg", test_sendSJCJProperty);
	        }
        	else
        	{
        		soapObject.addProperty("ywMsg", sendSJCJProperty);
        	}
        }
		else
		{
			soapObject.addProperty("ywMsg", sendSJCJProperty);
		}
		
		envelope.bodyOut = soapObject;
		// dotNet makes ksoap2 write the parameters in the form an ASP.NET web service expects.
		envelope.dotNet = true;
		
		try {
			httpTransport.call("http://SJCJService/" + methodName, envelope);
			
			// Returns the first property of the response body as text; with no response ret stays
			// empty and the caller keeps polling until its timeout.
			if (envelope.getResponse() != null){  
				SoapObject result = (SoapObject)envelope.bodyIn;
	            ret = result.getProperty(0).toString(); 
	        }
			
		} catch (HttpResponseException e) {
            // Errors are returned as text rather than thrown, so the caller treats them as a reply
            // and reports failure unless the text contains the success word.
            e.printStackTrace();
            ret = e.toString();
        } catch (IOException e) {
            e.printStackTrace();
            ret = e.toString();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            ret = e.toString();
        }		
		
		return ret;
    }
}
