/*
 * Lets the user query a remote SOAP service for a person record by typed name and ID number, and
 * shows the returned fields in one text box. A Handler-driven runnable redraws that box every
 * second from the two input boxes and the stored fields, and copies the inputs into XM and ZJHM,
 * which the query click reads. The click builds HEADER and DATA through SoapAnalyse and starts a
 * thread that calls getSJCJResponse. It then polls a per-click AtomicReference until a reply
 * arrives or about ten seconds pass. onCreate opens the serial port through Application; onDestroy
 * stops the timer, unregisters the screen receiver and closes the port.
 */
package com.belvolix.hxreaderid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import android_serialport_api.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class QueryActivity extends Activity {

    /**
     * Opened in InitDevice and released in UnInitDevice; both streams below are taken from it.
     */
    protected SerialPort mSerialPort = null;
    protected OutputStream mOutputStream;	//写串口
    protected InputStream mInputStream;		//读串口
    protected Application mApplication;
	/**
	 * Shared by onCreate and getSJCJResponse, which each reassign both fields to a different
	 * preferences file, so these hold whichever file was opened last.
	 */
	SharedPreferences preferences;			//聚合传递信息
	SharedPreferences.Editor editor;
	/**
	 * Registered in onCreate and unregistered in onDestroy, which must stay paired.
	 */
	BroadcastReceiver mReceiver = null;		//屏幕开关广播

    //协议数据区
	int miRecvBufSize = 3072;
	/**
	 * Sized from miRecvBufSize when the object is built, so changing miRecvBufSize later does not
	 * resize it.
	 */
	byte[] mbysRecvBuffer = new byte[miRecvBufSize];//定义的数据缓冲区
	int miRecvSize = 0;				//定义的数据缓冲区的长度
	int miRecvOffset = 0;			//定义的数据缓冲区的偏移量
	/**
	 * Read from "IPAddresst" under "debug"; any '1' in it lets a query run even when the serial
	 * device failed to open, and it is null when the key is absent.
	 */
	String debug="";
	//显示窗口定义
	EditText mReception = null;		//显示窗口实例化
	//是否初始化前的配置
	boolean mbIsInitOK = false;
	//指令变量
	String sendSJCJProperty="";
	/**
	 * Last reply polled by the query loop; it is reset to "" after every query.
	 */
	String getSJCJResponse="";
	//交互的各个字段
   	String HEADER="";
	String DATA="";
	/**
	 * The query click replaces this with a value ending in <END> before every send.
	 */
	String PARA="<PARA>备注信息1|备注信息2|备注信息3|。。。。<FILE>";
	String FILE="<FILE><END>";
	String FILE1="";
	String FILE2="";
	String FILE3="";


	/**
	 * Built per query from the first 8 characters of FQSJ plus 9 random characters, 17 in all; the
	 * reply must contain it to count as success.
	 */
	String JYLS="";				//业务流水号
	String YWLX="005";			//业务类型
	String YWMA="0001-C-05";	//业务编码
	/**
	 * Set per query to a 14-character yyyyMMddHHmmss timestamp.
	 */
	String FQSJ="";				//发起时间
	String FJBZ="0";			//附加标志

	//需要写入的信息
	String GLYZJ="";
	/**
	 * Fixed value sent as the second DATA word, after the administrator ID.
	 */
	String SFZID="F00000000000";
	String ZJHM="";							//身份证号
	String XM="";							//姓名
	String XB="";							//性别
	String MZ="";							//民族
	String SR="";							//生日 年月日8位
	String ZZ="";							//住址 具体某地
	String QF="";							//签发 具体某地
	String YXQX="";							//有效期限
	String SJHM="";							//手机号码 11位
	String GDDH="";							//固定电话 具体号码
	String DW="";
	String LB="";							//类别
	//需要写入的相片
	String ZPMC_SFZ="";
	String ZPNR_SFZ="";
	String ZPMC_FP="";
	String ZPNR_FP="";
	String ZPMC_QM="";
	String ZPNR_QM="";
	String ZJZMC_ZP="";
	String ZJZNR_ZP="";





	/**
	 * Created on the thread that builds the activity, so the posted runnable runs on the UI
	 * thread.
	 */
	private Handler handler = new Handler();

	/* 定义周期运行函数 */
	private Runnable runnable = new Runnable() {
		// Reposts itself after each update, so it runs every second until onDestroy removes it.
		public void run() {
			this.update();
			handler.postDelayed(this, 1000);// 每1秒运行1次
		}
		void update() {
			// Clearing first makes each tick rewrite the whole box, so anything appended between
			// ticks, such as the timeout line, lasts at most one second.
			mReception.setText("");		//输出内容清空
			//获取输入确认内容
			TextView textView_XingMing = (TextView) findViewById(R.id.editText_xingming);
			TextView textView_HaoMa = (TextView) findViewById(R.id.editText_haoma);

			showString("姓名：");
			showString(textView_XingMing.getText().toString());
			// XM and ZJHM are refreshed from the input boxes every tick, so a reply's name and ID
			// are overwritten within a second while XB, MZ and the rest keep the reply values.
			XM=textView_XingMing.getText().toString();
			showString("\n");
			showString("性别：");
			showString(XB);
			showString("\n");
			showString("民族：");
			showString(MZ);
			showString("\n");
			showString("出生日期：");
			showString(SR);
			showString("\n");
			showString("身份证号：");
			showString(textView_HaoMa.getText().toString());
			ZJHM=textView_HaoMa.getText().toString();
			showString("\n");
			showString("居住地址：");
			showString(ZZ);
			showString("\n");
			showString("签发机关：");
			showString(QF);
			showString("\n");
			showString("有效期限：");
			showString(YXQX);
			showString("\n");
			showString("手机号码：");
			showString(SJHM);
			showString("\n");
		}
	};//周期运行结束




    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query);
		//开启屏幕开关广播
		 IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	     filter.addAction(Intent.ACTION_SCREEN_OFF);
	     mReceiver = new ScreenReceiver();
	     this.registerReceiver(mReceiver, filter);
	     //开启每秒的循环
		 handler.postDelayed(runnable, 1000);
	     //初始化各显示窗口
	     //显示窗口定义
	     mReception = (EditText) findViewById(R.id.EditTextReception);
	     //读出debug
	     preferences = getSharedPreferences("IPAddresst", Context.MODE_PRIVATE);
	     editor= preferences.edit();
	     debug = preferences.getString("debug", null);
	     //清空Info，用于新写入数据
	  	 preferences = getSharedPreferences("Info", Context.MODE_PRIVATE);
	  	 editor= preferences.edit();
	  	 // Ten Info keys are emptied; each commit writes synchronously before the next put.
	  	 editor.putString("leibie", "");
	  	 editor.commit();
	  	 editor.putString("xingbie", "");
	  	 editor.commit();
	  	 editor.putString("minzu", "");
	  	 editor.commit();
	  	 editor.putString("xingming", "");
	  	 editor.commit();
	  	 editor.putString("chusheng", "");
	  	 editor.commit();
	  	 editor.putString("haoma", "");
	  	 editor.commit();
	  	 editor.putString("zhuzhi", "");
	  	 editor.commit();
	  	 editor.putString("qiangfa", "");
	  	 editor.commit();
	  	 editor.putString("qixian", "");
	  	 editor.commit();
	  	 editor.putString("danwei", "");
	  	 editor.commit();

	     //查询按钮的处理
	     Button buttonQuery = (Button) findViewById(R.id.btn_query);
	     final View.OnClickListener query = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without an opened device or the debug flag, the click does nothing and shows no
				// message.
				if (mbIsInitOK||(debug != null && debug.indexOf("1")>=0)) {
					//固定赋值，是为了清空
					HEADER="";
					DATA="";
					PARA="<PARA>备注信息1|备注信息2|备注信息3|。。。。<END>";
					JYLS="";				//业务流水号
					YWLX="005";				//业务类型
					YWMA="0001-C-05";		//业务编码
					FQSJ="";				//发起时间
					FJBZ="0";				//附加标志
					//判断输入状态
					if(XM.length()<=0){
						showToast("请输入姓名，再查询");
					} else if (ZJHM.length()>0) {
						////开启数采进程
						//获取并设置发送时间及交易流水号
						SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
						FQSJ=sDateFormat.format(new Date());
						JYLS=FQSJ.substring(0, 8)+SoapAnalyse.getRandomString(9);	//生成交易流水号
						//初始化信息包
						HEADER=SoapAnalyse.editHeader(HEADER, JYLS);
						HEADER=SoapAnalyse.editHeader(HEADER, YWLX);
						HEADER=SoapAnalyse.editHeader(HEADER, YWMA);
						HEADER=SoapAnalyse.editHeader(HEADER, FQSJ);
						HEADER=SoapAnalyse.editHeader(HEADER, FJBZ);
						//从SelectAllow中提取管理员证件号码
						SharedPreferences preferences = getSharedPreferences("SelectAllow", Context.MODE_PRIVATE);
						// Null when SelectAllow lacks this key; it is still passed to editData.
						GLYZJ = preferences.getString("SFZE005", null);

						DATA=SoapAnalyse.editData(DATA, GLYZJ);
						DATA=SoapAnalyse.editData(DATA, SFZID);
						DATA=SoapAnalyse.editData(DATA, ZJHM);
						DATA=SoapAnalyse.editData(DATA, XM);
						sendSJCJProperty=SoapAnalyse.editSoapCmd(HEADER, DATA, PARA, "");
				        //交互信息一, 返回只交给本次查询, 迟到的返回不会成为下一次的结果
				        final AtomicReference<String> reply = new AtomicReference<String>("");
		        		Thread thread = new Thread() {
		              	    @Override
		              	    public void run() {
		              	    	// getSJCJResponse builds the request from the sendSJCJProperty
		              	    	// field, so that field must already hold this query's command.
		              	    	reply.set(getSJCJResponse(sendSJCJProperty));
		              	    }
		        		};thread.start();//发送终端获取指令
				        //判断超时
				        int icTOcount = 10000; //ms
				        int iTimeout = 0;
				        // Polls every 200 ms; iTimeout ends at 10200 after 51 polls when no reply
				        // is handled.
				        while(iTimeout <= icTOcount){
				            MySleep(200); // ms
				            iTimeout += 200;
				            getSJCJResponse = reply.get();
				            if (getSJCJResponse.length()==0) {
				 				continue;
				 			} else if (getSJCJResponse.indexOf("<DATA>") < 0) {
				 				//调用服务失败, 显示其错误
				 				showToast("[查询失败]"+"\n"+getSJCJResponse);
				 				break;
				 			} else if ((getSJCJResponse.indexOf("成功") > 0) && ((getSJCJResponse.indexOf(JYLS) > 0))) {
				 				//清空参数
								HEADER="";DATA="";FILE1="";FILE2="";FILE3="";
				 				//后续数据处理
								HEADER=SoapAnalyse.getHeader(getSJCJResponse);
								showToast("[查询成功]");
								DATA=SoapAnalyse.getData(getSJCJResponse);
								// A getWordNext call precedes every getWord, including the first,
								// so the fields are taken in this fixed order: ID, name, sex,
								// nationality, birth date, address, issuer, validity, mobile.
								DATA=SoapAnalyse.getWordNext(DATA);
								ZJHM=SoapAnalyse.getWord(DATA);
								DATA=SoapAnalyse.getWordNext(DATA);
								XM=SoapAnalyse.getWord(DATA);
								DATA=SoapAnalyse.getWordNext(DATA);
								XB=SoapAnalyse.getWord(DATA);
								DATA=SoapAnalyse.getWordNext(DATA);
								MZ=SoapAnalyse.getWord(DATA);
								DATA=SoapAnalyse.getWordNext(DATA);
								SR=SoapAnalyse.getWord(DATA);
								DATA=SoapAnalyse.getWordNext(DATA);
								ZZ=SoapAnalyse.getWord(DATA);
								DATA=SoapAnalyse.getWordNext(DATA);
								QF=SoapAnalyse.getWord(DATA);
								DATA=SoapAnalyse.getWordNext(DATA);
								YXQX=SoapAnalyse.getWord(DATA);
								DATA=SoapAnalyse.getWordNext(DATA);
								SJHM=SoapAnalyse.getWord(DATA);
								break;
							}else {
								// Any other protocol reply is shown as a failure using DATA after
								// one getWordNext step.
								DATA=SoapAnalyse.getData(getSJCJResponse);
								DATA=SoapAnalyse.getWordNext(DATA);
								showToast("[查询失败]"+"\n"+DATA);
								break;
							}
				        }//各通讯协议类别的判断处理结束
				        //判断超时，超时的的处理方法
				        if(iTimeout > icTOcount ){
				        	showString("[查询超时]"+"\n");
				        }//超时处理结束
				        getSJCJResponse="";
					} else {
						showToast("请输入身份证号，再查询");
					}
				}
			}//查询按钮处理结束	
		};
	     //查询要等待服务, 所以不在界面线程里做, 一次只做一个
	     buttonQuery.setOnClickListener(BackgroundClick.inBackground(this, query));

		// Runs after the click handler is set; its result gates every later query.
		mbIsInitOK = InitDevice(); //初始化设备
		
	}//OnCreate结束

    @Override protected void onStart() {
		super.onStart();
		
	}
	
    @Override protected void onRestart() {
		super.onRestart();
	}
	
    @Override protected void onStop() {
		super.onStop();
	}
	
    @Override protected void onResume() {
		super.onResume();
	}
	
    @Override protected void onPause() {
    	super.onPause();
	}
	
    @Override protected void onDestroy() {
		// The timer is stopped first so no tick touches views while the port and receiver are torn
		// down.
		handler.removeCallbacks(runnable);
		unregisterReceiver(mReceiver);
		UnInitDevice();
		super.onDestroy();
	}	

	/**
	 * Returns false when the Application is unavailable or openSerialPort returns null; the
	 * streams are set only on success.
	 */
	protected boolean InitDevice() {
		if(mApplication == null) mApplication = (Application)this.getApplication();
		if(mApplication == null)
			return false;
		mSerialPort = mApplication.openSerialPort();
		if(mSerialPort == null)
		{
			return false;
		}
		
		mOutputStream = mSerialPort.getOutputStream();
		mInputStream = mSerialPort.getInputStream();

		return true;
	}

	/**
	 * Clears both references so a later InitDevice fetches the Application and port again.
	 */
	protected void UnInitDevice() {
		mApplication.closeSerialPort();
		mApplication = null;
		mSerialPort = null;
	}

///////////////////////////////////////////////////////公共部分///////////////////////////////////////////////////////
	//间隔
	protected void MySleep(long millis) {
		// An interrupted sleep is printed and returns early; the polling loop still counts a full
		// 200 ms.
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	//显示字符串, 查询线程也会调用, 所以在界面线程里追加
	protected void showString(final String string) {
		// runOnUiThread runs at once when already on the UI thread, so appends from update keep
		// their order.
		runOnUiThread(new Runnable() {
			public void run() {
				if (mReception != null) {
					mReception.append(string);
				}
			}
		});
	}
	//显示提示, 同样在界面线程里
	protected void showToast(final String string) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT).show();
			}
		});
	}
    //转换字符串
    protected String data2hexstring(byte[] data, int idatalen) {

   		// Writes two lowercase hex digits per byte for the first idatalen bytes; for example
   		// {0x0A, 0xFF} gives "0aff", and &0xFF keeps a byte of -1 as "ff" rather than "ffffffff".
   		String sDataString = new String();

   		for(int i=0;i<idatalen;i++)
   		{
   			if(1 == Integer.toHexString(data[i]&0xFF).length())
   			{
   				sDataString += "0";
   			}

   			sDataString += Integer.toHexString(data[i]&0xFF);
   		}

   		return sDataString;
   	}
	//显示图形
	protected void showBitmap(Bitmap bitmap) {
	    // The span covers the four characters of "icon"; unlike showString, this appends directly
	    // and must be called on the UI thread.
	    ImageSpan span = new ImageSpan(this, bitmap);
	    SpannableString spanString = new SpannableString("icon");
	    spanString.setSpan(span, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    if (mReception != null) {
			mReception.append(spanString);
		}    
	}

	//与服务器连接
	private String getSJCJResponse(String ywMsg) {
		// The host comes from "IPAddresst" under "service"; when the key is absent, the URL
		// contains "null".
		preferences = getSharedPreferences("IPAddresst", Context.MODE_PRIVATE);
		editor = preferences.edit();
		final String SHOW_IP = preferences.getString("service",null);		
		final String SERVICE_URL="http://"+SHOW_IP+":8701/SJCJService.asmx";
		final String methodName="Dataplatform";
		final String serviceSpace="http://SJCJService/";
		final String SERVICE_ACTION=serviceSpace+methodName;

		String ret="";
		HttpTransportSE httpTransport = new HttpTransportSE(SERVICE_URL);
		httpTransport.debug = true;
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		SoapObject request = new SoapObject(serviceSpace, methodName);
		// ywid is fixed to "005", and ywMsg is taken from the field rather than the ywMsg
		// parameter.
		request.addProperty("ywid","005");
		request.addProperty("ywMsg",sendSJCJProperty);

		envelope.bodyOut = request;
		envelope.dotNet = true;
		try{
			httpTransport.call(SERVICE_ACTION, envelope);
			// With no response, ret stays "", which the polling loop treats as still waiting.
			if(envelope.getResponse()!=null) {
				SoapObject result = (SoapObject)envelope.bodyIn;
				ret = result.getProperty(0).toString();
			}
		} catch (HttpResponseException e){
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
	}//连接服务器结束
	
///////////////////////////////////////////////////////公共部分结束///////////////////////////////////////////////////////	
	
}
