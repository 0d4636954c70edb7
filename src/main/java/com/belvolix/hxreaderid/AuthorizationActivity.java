/*
 * Powers up a serial ID-card reader, reads a card's text fields and photo when the screen starts,
 * and sends an authorization request built from those fields to a SOAP web service. onCreate
 * registers a receiver for screen on/off broadcasts, wires the submit button and five permission
 * checkboxes, and opens the reader through InitDevice. onStart then runs onBtnReadID, which sends
 * three reader commands, gathers each reply into the shared receive buffer with getIDWholeResp and
 * parses it. The parsed fields and the checkbox flags live in instance strings that the submit
 * handler packs with SoapAnalyse and sends through getSJCJResponse on a worker thread. onDestroy
 * unregisters the receiver, closes the port and powers the reader off.
 */
package com.belvolix.hxreaderid;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import android_serialport_api.SerialPort;

import com.guoguang.jni.JniCall;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class AuthorizationActivity extends Activity
{
	/**
	 * Set in InitDevice from getApplication() and cleared in UnInitDevice; it opens and closes the
	 * serial port.
	 */
	protected Application mApplication;
	protected SerialPort mSerialPort = null;
	protected OutputStream mOutputStream;
	protected InputStream mInputStream;
	/**
	 * 3072 bytes; getIDWholeResp drops any reply bytes past this size.
	 */
	int miRecvBufSize = 1024*3;
	
	/**
	 * Holds the latest reader reply. getIDWholeResp fills it and the onXxxResp checks read fixed
	 * offsets from it, so each check must follow its own getIDWholeResp call.
	 */
	byte [] mbysRecvBuffer = new byte[miRecvBufSize];
	/**
	 * Count of reply bytes in mbysRecvBuffer; miRecvOffset is the next write position.
	 * getIDWholeResp resets both on its first successful read.
	 */
	int miRecvSize = 0;
	int miRecvOffset = 0;
	EditText mReception = null;
	/**
	 * True only after InitDevice opened the serial port. It gates the submit handler, the checkbox
	 * listeners and the card read in onStart.
	 */
	boolean mbIsInitOK = false;

	/**
	 * Reassigned by getSJCJResponse on each call.
	 */
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	BroadcastReceiver mReceiver = null;
	/**
	 * Busy-waits by polling the clock instead of sleeping, so the calling thread stays busy for
	 * the whole delay.
	 */
	private void timeDelay(long cmillisecond) {
		long fmillisecond = System.currentTimeMillis();
		while ((System.currentTimeMillis()-fmillisecond)<cmillisecond) ;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authorization);
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		mReceiver = new ScreenReceiver();
		registerReceiver(mReceiver, filter);	
		
		mReception = (EditText)findViewById(R.id.EditTextReception);

		CheckBox CheckBox_YWSQ = (CheckBox)findViewById(R.id.checkBox_YWSQ);
		CheckBox CheckBox_XXSC = (CheckBox)findViewById(R.id.checkBox_XXSC);
		CheckBox CheckBox_XXCX = (CheckBox)findViewById(R.id.checkBox_XXCX);
		CheckBox CheckBox_ZPCJ = (CheckBox)findViewById(R.id.checkBox_ZPCJ);
		CheckBox CheckBox_XXCJ = (CheckBox)findViewById(R.id.checkBox_XXCJ);
		
		Button buttonAuthor = (Button)findViewById(R.id.btn_author);		
		TextView TextView_DWBM = (TextView)findViewById(R.id.editText_DWBM);
		
		

		// Checks run in this order: device initialised, ZJHM non-empty, DWBM typed, at least one
		// permission flag set. ZJHM is filled only by a successful card read in onReadIdResp.
		final Button.OnClickListener submit = new Button.OnClickListener(){
			 @Override
             public void onClick(View v) {
				 if (mbIsInitOK){
					 DWBM = TextView_DWBM.getText().toString();
					 if(ZJHM.length() <= 0) {
						 showString("请采集身份证信息，再提交");
							showString("\n");
					 }else {
						 if(DWBM.length() <= 0) {
							 showString("请输入单位编码，再提交");
								showString("\n");
						 }else {
							// Each flag is "1" or "0", set by its checkbox listener, so this is
							// true when any box is checked.
							if(XXCJ.indexOf("1")>=0||ZPCJ.indexOf("1")>=0||XXCX.indexOf("1")>=0||XXSC.indexOf("1")>=0||YWSQ.indexOf("1")>=0) {
								// Each message part is reset to its fixed starting value on every
								// submission, so values from an earlier click don't carry into the
								// header and data built below.
								HEADER ="";DATA ="";PARA="<PARA>备注信息1|备注信息2|备注信息3|。。。。<END>";JYLS ="";
								YWLX="006";YWMA="0001-C-06";FQSJ ="";FJBZ ="0";
								SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
								FQSJ = sDateFormat.format(new Date());
								// JYLS is the yyyyMMdd part of FQSJ followed by
								// SoapAnalyse.getRandomString(9), giving a serial number unique to
								// this submission.
								JYLS= FQSJ.substring(0, 8)+SoapAnalyse.getRandomString(9);
								HEADER=SoapAnalyse.editHeader(HEADER ,JYLS );
								HEADER=SoapAnalyse.editHeader(HEADER ,YWLX );
								HEADER=SoapAnalyse.editHeader(HEADER ,YWMA );
								HEADER=SoapAnalyse.editHeader(HEADER ,FQSJ );
								HEADER=SoapAnalyse.editHeader(HEADER ,FJBZ );
								// The debug setting read here decides below how strictly a reply
								// is judged.
								SharedPreferences preferences = getSharedPreferences("IPAddresst", Context.MODE_PRIVATE);
								String debug = preferences.getString("debug", null);
								preferences = getSharedPreferences("SelectAllow", Context.MODE_PRIVATE);
								// GLYZJ comes from key "SFZE006" of the "SelectAllow" preferences;
								// SBBM is the 16-character device code from getUID.
								GLYZJ = preferences.getString("SFZE006", null);
								SBBM = getUID(16);
								DATA=SoapAnalyse.editData(DATA ,GLYZJ );
								DATA=SoapAnalyse.editData(DATA ,SBBM );
								DATA=SoapAnalyse.editData(DATA ,ZDBM );
								DATA=SoapAnalyse.editData(DATA ,ZJHM );
								DATA=SoapAnalyse.editData(DATA ,XM );
								DATA=SoapAnalyse.editData(DATA ,DWBM );
								DATA=SoapAnalyse.editData(DATA ,XXCJ );
								DATA=SoapAnalyse.editData(DATA ,ZPCJ );
								DATA=SoapAnalyse.editData(DATA ,XXSC );
								DATA=SoapAnalyse.editData(DATA ,XXCX );
								DATA=SoapAnalyse.editData(DATA ,YWSQ );
								// Stored in a field because getSJCJResponse reads sendSJCJProperty
								// itself rather than its parameter.
								sendSJCJProperty = SoapAnalyse.editSoapCmd(HEADER, DATA, PARA, "");
								// The worker hands its reply to this submission alone, so a reply
								// that comes after the wait never becomes the next one's result.
								final AtomicReference<String> reply = new AtomicReference<String>("");
								new Thread(){
									public void run() {
										reply.set(getSJCJResponse(sendSJCJProperty));
									};
								}.start();

								int i =0;
								// i grows by 100 for every 200 ms delay, so this loop makes up to
								// 101 passes, about 20 s, busy-waiting on the click's thread until
								// the worker thread hands over a response.
								while(i<=10*1000) {
									timeDelay(200);
									i=i+200/2;
									getSJCJResponse = reply.get();
									// An empty string means no answer yet; a failed call returns its
									// error, which is shown as a failure.
									if(getSJCJResponse.length() == 0) {
										continue;
									}else {
										// If debug contains "1", success needs only "成功" in the
										// reply. Otherwise the reply must also contain JYLS, so an
										// answer carrying another serial number counts as a
										// failure. indexOf > 0 means a match at position 0 is not
										// counted.
										if(debug != null && debug.length()>0) {
											showString("[授权请求]\n");
											if(debug.indexOf("1")>=0) {
												if(getSJCJResponse.indexOf("成功") > 0) {
													showString("[授权成功]\n");
												}else {
													showString("[授权失败]\n");
													showString(getSJCJResponse);
													showString("\n");
												}
											}else {
												if(getSJCJResponse.indexOf("成功") > 0 && getSJCJResponse.indexOf(JYLS) > 0) {
													showString("[授权成功]\n");
												}else {
													showString("[授权失败]\n");
													showString(getSJCJResponse);
													showString("\n");
												}
											}
										}else {
											showString("[授权请求]\n");
											if(getSJCJResponse.indexOf("成功") > 0 && getSJCJResponse.indexOf(JYLS) > 0) {
												showString("[授权成功]\n");
											}else {
												showString("[授权失败]\n");
												showString(getSJCJResponse);
												showString("\n");
											}
										}
										break;
									}
								}
								// An empty reply after the wait loop means the worker gave no
								// answer in time.
								if(getSJCJResponse.length() == 0) showString("[请求超时]\n");
								// ZJHM and XM are kept, so the same card can be submitted again
								// with other permissions or another unit code.
								DWBM="";HEADER ="";DATA ="";getSJCJResponse="";
							}else {
								showString("请至少勾选一条权限，再提交");
								showString("\n");
							}
						 }
					 }
				 } else
				 {
					 showString("设备处于非正常状态, 无法读卡.\n");
				 }
             }			
		};
		// A submission waits for the service, so it runs off the UI thread, one at a time.
		buttonAuthor.setOnClickListener(BackgroundClick.inBackground(this, submit));
				
		// InitDevice runs after the submit listener is set. The submit handler checks mbIsInitOK
		// itself, so it refuses to send if setup failed.
		mbIsInitOK = InitDevice(); //初始化设备
		if (!mbIsInitOK) {
			showString("设备初始化失败, 请检查设备是否正确安装.\n");
		} else {

			// Registered only when the device opened. If it did not, every flag stays "0".
			CheckBox_XXCJ.setOnCheckedChangeListener(new OnCheckedChangeListener() {  
                    @Override  
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
                        if (isChecked) {  
                        	XXCJ ="1";
                        }else {
                        	XXCJ ="0";
                        }
                    }  
            });
			CheckBox_ZPCJ.setOnCheckedChangeListener(new OnCheckedChangeListener() {  
                @Override  
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
                    if (isChecked) {  
                    	ZPCJ ="1";
                    }else {
                    	ZPCJ ="0";
                    }
                }  
            });
			CheckBox_XXCX.setOnCheckedChangeListener(new OnCheckedChangeListener() {  
                @Override  
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
                    if (isChecked) {  
                    	XXCX ="1";
                    }else {
                    	XXCX ="0";
                    }
                }  
            });
			CheckBox_XXSC.setOnCheckedChangeListener(new OnCheckedChangeListener() {  
                @Override  
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
                    if (isChecked) {  
                    	XXSC ="1";
                    }else {
                    	XXSC ="0";
                    }
                }  
            });
			CheckBox_YWSQ.setOnCheckedChangeListener(new OnCheckedChangeListener() {  
                @Override  
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
                    if (isChecked) {  
                    	YWSQ ="1";
                    }else {
                    	YWSQ ="0";
                    }
                }  
            });
		}
	}

	@Override 
	protected void onStart() { //启动时执行读卡
		// A card read runs every time the activity becomes visible, before super.onStart(), once the
		// device is initialised.
		if (mbIsInitOK) onBtnReadID(); //读卡
		super.onStart();
	}

	@Override   
	protected void onRestart() {   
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
		// The receiver is unregistered first, then UnInitDevice closes the port and powers the
		// reader off.
		unregisterReceiver(mReceiver);
		UnInitDevice();
		super.onDestroy();   
	}

	String sendSJCJProperty="";
	String getSJCJResponse="";
	String HEADER ="";String DATA ="";String PARA="<PARA>备注信息1|备注信息2|备注信息3|。。。。<END>";String JYLS ="";
	String YWLX="006";String YWMA="0001-C-06";String FQSJ ="";String FJBZ ="0";String GLYZJ ="";String SFZID ="F00000000000";String SBBM ="";
	String ZDBM="RD160034"; String ZJHM=""; String DWBM=""; String XXCJ="0";String ZPCJ="0";String XXCX="0";String XXSC="0";String YWSQ="0";
	String XM=""; String XB=""; String MZ=""; String SR=""; String ZZ=""; String QF=""; String YXQX=""; String ZPMC_SFZ=""; String ZPNR_SFZ="";

	/*****************************************************************************
	 * 函数名称：InitDevice
	 * 功    能：初始化设备.
	 * 参    数: 无.
	 * 返 回 值: true或false
	 *****************************************************************************/
	protected boolean InitDevice() {
		// Power goes on before the port is opened, even when a later step fails.
		powerOn();
		
		if(mApplication == null) mApplication = (Application)this.getApplication();
		if(mApplication == null)
			return false;
		// A null port leaves mOutputStream and mInputStream null, and mbIsInitOK false, so nothing
		// else uses them.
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
	 * Closes the port through the application object, drops the references, then cuts power, in
	 * that order.
	 */
	protected void UnInitDevice() {
		mApplication.closeSerialPort();
		mApplication = null;
		mSerialPort = null;
		powerOff();
	}
	
	/**
	 * Writes "1" to the reader's control file through a shell. Returns ShellExe's result, where 0
	 * means success, and shows the command output.
	 */
	protected int powerOn() {
		int iResult = 0;
		String [] cmdx = {"/system/bin/sh", "-c", "echo 1 > sys/HxReaderID_apk/hxreaderid"};

		String strErrtxt = "ERR.JE";
		try {
			// An IOException is reported as a failure, with "ERR.JE" as output.
			iResult = ShellExe.execCommand(cmdx);
			strErrtxt = ShellExe.getOutput();
		} catch (IOException e) {
			iResult = -1;
		}
		if (iResult == 0) showString("设备上电成功.\n ");
		else showString("设备上电失败. ");
		if(strErrtxt != null)showString(strErrtxt);
		showString("\n");
		
		return iResult;
	}
	
	/**
	 * Same as powerOn but writes "0". It shows strErrtxt even when the command succeeded.
	 */
	protected int powerOff() {
		int iResult = 0;
		String [] cmdx = {"/system/bin/sh", "-c", "echo 0 > sys/HxReaderID_apk/hxreaderid"};
		String strErrtxt = "ERR.JE";
		try {
			iResult = ShellExe.execCommand(cmdx);
			strErrtxt = ShellExe.getOutput();
		} catch (IOException e) {
			iResult = -1;
		}
		if (iResult == 0) showString("设备下电成功 - ");
		else showString("设备下电失败 - ");
		showString(strErrtxt);
		showString("\n");
		
		return iResult;
	}
		
	/**
	 * An interrupt is printed and swallowed. A caller's wait loop still counts the step as
	 * elapsed.
	 */
	protected void MySleep(long time) {
		try
		{
			Thread.sleep(time);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
}
	
	/*
	 * 字符串用于在接收编辑框中显示保存.
	 */
	protected void showString(final String string) {
		// The submission's thread shows its messages too, so they are appended on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				if (mReception != null) mReception.append(string);
			}
		});
	}

	
	
	/*
	 * 二进制数据转换成十六进制字符串.
	 */
	protected String data2hexstring(byte [] buffer, int size) {
		// Two lowercase hex digits per byte, with single digits zero-padded: 0x0A gives "0a". size
		// must not exceed buffer.length.
		int i;
		String dataString = new String();
		for (i = 0; i < size; i++) {
			if(1 == Integer.toHexString(buffer[i]&0xFF).length()) { 
				dataString += "0";
	        }
			dataString += Integer.toHexString(buffer[i]&0xFF);
		}
		return dataString;
	}

	/*
	 * 将照片显示到接收编辑框中.
	 */
		protected void showBitmap(Bitmap bitmap) {
        // The four-character placeholder "icon" is covered by the image span from 0 to 4, so only
        // the picture shows. It appends directly, so it must run on the UI thread, as it does from
        // onStart.
        ImageSpan  imgSpan = new ImageSpan(this, bitmap);
        SpannableString spanString = new SpannableString("icon");
        spanString.setSpan(imgSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if(mReception != null) mReception.append(spanString);
	}	
	
	/**
	 * Runs find, select and read in sequence. Find is retried up to 30 times. Select is sent
	 * whether or not find succeeded, and its own status check decides whether to go on. Read gets
	 * a longer wait because its reply carries the text and photo.
	 */
	protected void onBtnReadID() {
		// Calls setText directly, so this must run on the UI thread; onStart calls it there.
		mReception.setText(null);

		showString("寻卡:");

		int i = 0;
		byte [] bysCmdFind  = {(byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x96, (byte)0x69, (byte)0x00, (byte)0x03, (byte)0x20, (byte)0x01, (byte)0x22};
		for (i = 0; i < 30; i++) {
			try {
				mOutputStream.write(bysCmdFind);
				mOutputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
				continue;
			}
			// With a 200 ms budget and 100 ms steps, an idle reader costs three sleeps: lWait goes
			// 0, 100, 200 (each ≤ 200), then 300 ends the wait. That is about 300 ms per find
			// attempt.
			getIDWholeResp(200, 100);
			if(onFindIdResp()) {

				showString("成功!\n");
				break;
			};
		}

		showString("选卡:");

		byte [] bysCmdSelect= {(byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x96, (byte)0x69, (byte)0x00, (byte)0x03, (byte)0x20, (byte)0x02, (byte)0x21};
		try {
			mOutputStream.write(bysCmdSelect);
			mOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			showString("失败!\n");
			return;
		}
		getIDWholeResp(200, 100);
		if(!onSelectIdResp()) {

			showString("失败, 返回数据:\n");
			showString(data2hexstring(mbysRecvBuffer, miRecvSize));
			showString("\n");
			return;
		}
		else
		{
			showString("成功!\n");
		}

		showString("读卡:\n");

		byte [] bysCmdRead  = {(byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x96, (byte)0x69, (byte)0x00, (byte)0x03, (byte)0x30, (byte)0x10, (byte)0x23};
		try {
			mOutputStream.write(bysCmdRead);
			mOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		// 1000/100 allows eleven idle sleeps, about 1100 ms, for the larger read reply.
		getIDWholeResp(1000, 100);
		if(!onReadIdResp()) {	
			showString("读身份证信息失败!\n");
		}
	}

	/**
	 * Collects one reply frame into mbysRecvBuffer. It stops when 7 + the length held in bytes 5–6
	 * (high byte first) have arrived, when the buffer fills, or when idle waiting exceeds
	 * lWaitTotal. lWait is never reset, so the budget covers all idle time in the call. For length
	 * bytes 0x04 0x0C, the length is 1036 and reading stops at 1043 bytes.
	 */
	protected void getIDWholeResp(long lWaitTotal, long lWaitStep) {
		int size;
		int i;
		int iReadTimes = 0;
		byte [] buffer = new byte[1024];
		int iLen1Len2 = 0;
		
		long lWait = 0;
		boolean bIsDataExists = true;
		
		try {
			while (true) {
				// Nothing buffered yet. The call sleeps one step, or gives up once the budget is
				// used.
				if (0 >= mInputStream.available()) {
					if (lWait <= lWaitTotal) {
						MySleep(lWaitStep);
						lWait += lWaitStep;
						continue;
					}
					else {
						bIsDataExists = false;
					}
				}
				
				if(!bIsDataExists) break;
				
				size = mInputStream.read(buffer);
				if(size > 0) {
					// The reset happens only on this call's first successful read. A call that
					// receives nothing leaves the earlier reply and its size in place.
					if (1 == ++iReadTimes) {
						miRecvSize = 0;
						miRecvOffset = 0;
					}
					// The copy is clamped to the space left, so a reply longer than 3072 bytes is
					// cut at the end of the buffer.
					int iCopy = Math.min(size, mbysRecvBuffer.length - miRecvOffset);
					for(i = 0; i < iCopy; i++) {
						mbysRecvBuffer[miRecvOffset + i] = buffer[i];
					}
					miRecvOffset += iCopy;
					miRecvSize = miRecvOffset;
					if (miRecvOffset >= mbysRecvBuffer.length) break;
					// The length is taken once, as soon as 7 bytes are in. A length of 0 leaves
					// the loop waiting until the idle budget runs out.
					if(0 == iLen1Len2) {
						if (miRecvSize >= 7) {
							iLen1Len2 = mbysRecvBuffer[5] << 8;
							iLen1Len2 += mbysRecvBuffer[6] & 0xFF;
						}
					}
					
					if(0 != iLen1Len2) {
						if (miRecvSize >= (7 + iLen1Len2)) break;
					}
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * True when the status bytes at offsets 7–9 of the last reply are 00 00 9F.
	 */
	protected boolean onFindIdResp() {
		byte SW1 = mbysRecvBuffer[7];
		byte SW2 = mbysRecvBuffer[8];
		byte SW3 = mbysRecvBuffer[9];

		return (SW1 == (byte)0x00 && SW2 == (byte)0x00 && (byte)0x9F == SW3);
	}

	/**
	 * Same check as onFindIdResp, but the expected third byte is 0x90.
	 */
	protected boolean onSelectIdResp() {
		byte SW1 = mbysRecvBuffer[7];
		byte SW2 = mbysRecvBuffer[8];
		byte SW3 = mbysRecvBuffer[9];
		
		return (SW1 == (byte)0x00 && SW2 == (byte)0x00 && (byte)0x90 == SW3);
	}	
	
	/*
	 * 解析身份证信息和照片, 生成BMP,显示.
	 */
	protected boolean onReadIdResp() {
		//校验收到读卡数据的正确性.
		byte SW1 = mbysRecvBuffer[7];
		byte SW2 = mbysRecvBuffer[8];
		byte SW3 = mbysRecvBuffer[9];

		// Replies under 1024 bytes are rejected first. This keeps every fixed text offset used
		// below, which end at 236, inside received data.
		if(miRecvSize < 1024) {
			if(miRecvSize > 0) {
				showString(data2hexstring(mbysRecvBuffer, miRecvSize));
				showString("\n");
				showString("数据大小不对.\n");
			}
			else showString("数据为空.\n");
			return false;
		}
		else if(!(SW1 == (byte)0x00 && SW2 == (byte)0x00 && (byte)0x90 == SW3)) {
			showString(data2hexstring(mbysRecvBuffer, miRecvSize));
			showString("\n");
			showString("状态码不对.\n");
			return false;
		}
		//数据正确, 
		ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
		toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK); 
		MySleep(50);
		toneGenerator.stopTone();
		toneGenerator.release();
		
		int i, j;

		// 16 = 7 frame-header bytes + 3 status bytes + 6 bytes of section sizes at offsets 10–15.
		int iOffset = 16; //文字信息起始偏移.

		byte[] bysName = new byte[30];
		byte[] bysSexCode = new byte[2];
		byte[] bysNationCode = new byte[4];
		byte[] bysBirth = new byte[16];
		byte[] bysAddr = new byte[70];
		byte[] bysIdCode = new byte[18];
		byte[] bysIssue = new byte[30];
		byte[] bysBeginDate = new byte[16];
		byte[] bysEndDate = new byte[16];

		// Each size is two bytes, high byte first.
		int iTextSize = (mbysRecvBuffer[10] << 8) + (mbysRecvBuffer[11] & 0xFF);
		int iPhotoSize = (mbysRecvBuffer[12] << 8) + (mbysRecvBuffer[13] & 0xFF);
		int iFingerSize = (mbysRecvBuffer[14] << 8) + (mbysRecvBuffer[15] & 0xFF);
		
		// 姓名
		j = 0;
		for (i = 0; i < 30; i += 2) {
			// Taken a UTF-16LE character (two bytes) at a time; spaces (20 00) and NULs (00 00) are
			// dropped, then what remains is decoded.
			if (mbysRecvBuffer[i + iOffset + 1] != 0x00 || (mbysRecvBuffer[i + iOffset] != 0x20 && mbysRecvBuffer[i + iOffset] != 0x00)) {
				bysName[j] = mbysRecvBuffer[i + iOffset];
				bysName[j + 1] = mbysRecvBuffer[i + iOffset + 1];
				j += 2;
			}
		}
		byte[] bysNameT = new byte[j];
		System.arraycopy(bysName, 0, bysNameT, 0, j);
		showString("姓名: ");
		try {
			XM = new String(bysNameT, "UTF-16LE");
			showString(XM);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		showString("\n");

		// Each field moves iOffset by its fixed width: 30, 2, 4, 16, 70, 36, 30, 16 and 16, which
		// is 220 bytes. The text block therefore ends at offset 236.
		iOffset += 30;

		j = 0;
		for (i = 0; i < 2; i++) {
			if (mbysRecvBuffer[i + iOffset] != 0x00) {
				bysSexCode[j] = mbysRecvBuffer[i + iOffset];
				j++;
			}
		}
		showString("性别代码: ");
		// Zero bytes are dropped and the rest is decoded with the platform charset. For field
		// bytes 31 00, bysSexCode becomes {31, 00} and XB is "1".
		XB = new String(bysSexCode).substring(0, 1);
		showString(XB);
		showString("\n");

		iOffset += 2;

		j = 0;
		for (i = 0; i < 4; i++) {
			if (mbysRecvBuffer[i + iOffset] != 0x00) {
				bysNationCode[j] = mbysRecvBuffer[i + iOffset];
				j++;
			}
		}
		showString("民族代码: ");
		// Four bytes with zeros dropped; the first two characters are kept.
		MZ = new String(bysNationCode).substring(0, 2);
		showString(MZ);
		showString("\n");

		iOffset += 4;

		j = 0;
		for (i = 0; i < 16; i++) {
			if (mbysRecvBuffer[i + iOffset] != 0x00) {
				bysBirth[j] = mbysRecvBuffer[i + iOffset];
				j++;
			}
		}
		showString("出生日期: ");
		// Sixteen bytes with zeros dropped; the first eight characters are kept as SR.
		SR = new String(bysBirth).substring(0, 8);
		showString(SR);
		showString("\n");

		iOffset += 16;

		j = 0;
		for (i = 0; i < 70; i++) {
			// Unlike the name, all 70 bytes are copied without dropping spaces or NULs, so any
			// padding stays in ZZ.
			bysAddr[j] = mbysRecvBuffer[i + iOffset];
			j++;
		}
		showString("地址: ");
		try {
			ZZ = new String(bysAddr, "UTF-16LE");
			showString(ZZ);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		showString("\n");

		iOffset += 70;

		j = 0;
		// Scans the 36-byte field, keeping non-zero bytes, and stops once 18 are collected.
		// substring(0, 18) below needs all 18.
		for (i = 0; i < 36 && j < bysIdCode.length; i++) {
			if (mbysRecvBuffer[i + iOffset] != 0x00) {
				bysIdCode[j] = mbysRecvBuffer[i + iOffset];
				j++;
			}
		}
		ZJHM = new String(bysIdCode).substring(0, 18);
		showString("身份证号: ");
		showString(ZJHM);
		showString("\n");

		iOffset += 36;

		j = 0;
		// Decoded the same way as the name: spaces and NUL characters are skipped in two-byte
		// steps.
		for (i = 0; i < 30; i += 2) {
			if (mbysRecvBuffer[i + iOffset + 1] != 0x00 || (mbysRecvBuffer[i + iOffset] != 0x20 && mbysRecvBuffer[i + iOffset] != 0x00)) {
				bysIssue[j] = mbysRecvBuffer[i + iOffset];
				bysIssue[j + 1] = mbysRecvBuffer[i + iOffset + 1];
				j += 2;
			}
		}
		showString("签发机关: ");
		byte[] bysIssueT = new byte[j];
		System.arraycopy(bysIssue, 0, bysIssueT, 0, j);
		try {
			QF = new String(bysIssueT, "UTF-16LE");
			showString(QF);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		showString("\n");

		iOffset += 30;

		j = 0;
		for (i = 0; i < 16; i++) {
			if (mbysRecvBuffer[i + iOffset] != 0) {
				bysBeginDate[j] = mbysRecvBuffer[i + iOffset];
				j++;
			}
		}
		// The eight-digit start date yyyyMMdd becomes "yyyy.MM.dd" followed by the full-width
		// dash.
		String buff = new String(bysBeginDate).substring(0, 8);
		YXQX ="";
		YXQX += buff.substring(0, 4);	
		YXQX += "."; YXQX += buff.substring(4, 6);YXQX += ".";YXQX += buff.substring(6, 8); YXQX +="－";

		iOffset += 16;

		j = 0;
		for (i = 0; i < 16; i++) {
			if (mbysRecvBuffer[i + iOffset] != 0) {
				bysEndDate[j] = mbysRecvBuffer[i + iOffset];
				j++;
			}
		}
		// The end date is appended in the same form, giving "yyyy.MM.dd－yyyy.MM.dd".
		buff = new String(bysEndDate).substring(0, 8);
		YXQX += buff.substring(0, 4);YXQX += "."; YXQX += buff.substring(4, 6);YXQX += ".";YXQX += buff.substring(6, 8);
		showString("有效日期: ");
		showString(YXQX);
		showString("\n");

		iOffset += 16;

		//使用共享库将照片数据解码为BMP.
		byte [] wlt = new byte[1024];
		byte [] bmp = new byte[38862];
		for(i = 0; i < iPhotoSize && i < wlt.length && iTextSize + 16 + i >= 0 && iTextSize + 16 + i < miRecvSize; i++) wlt[i] = mbysRecvBuffer[iTextSize + 16 + i];
		JniCall.hxgc_Wlt2Bmp(wlt, bmp, 0);
		Bitmap bitmap = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);

		// The file name is the 18-character ID number followed by "_SFZ.jpg"; the content is the
		// bitmap in Base64 from SoapAnalyse.
		ZPMC_SFZ = ZJHM.substring(0, 18)+"_SFZ.jpg";
		ZPNR_SFZ = SoapAnalyse.BitmapToBase64(bitmap);
		showBitmap(bitmap);
		showString("\n");
		
		// Only whether fingerprint data exists is reported, from the size in bytes 14–15.
		if(iFingerSize == 0) showString("指纹: 无.\n");
		else showString("指纹: 有.\n");
		
		return true;
	}
		
	/**
	 * Sends a fixed 16-byte command and waits up to 5000 ms, in 100 ms idle steps, for a read
	 * chunk whose last byte is 0x03. Returns true only when such a chunk arrives.
	 */
	protected boolean PreRead() {
		try {
			byte [] bysCmd = {0x02, 0x30, 0x30, 0x30, 0x34, 0x33, 0x32, 0x32, 0x34, 0x30, 0x30, 0x30, 0x30, 0x31, 0x36, 0x03};
			mOutputStream.write(bysCmd);
			mOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte [] buffer = new byte[1024];
		long lWaitTotal = 5000, lWaitStep = 100, lCurWait = 0;
		
		boolean bIsReadOK = false;
		try {
			while (true) {
				if (0 >= mInputStream.available()) {
					if (lCurWait < lWaitTotal) {
						MySleep(lWaitStep);
						lCurWait += lWaitStep;
						continue;
					}
					else return bIsReadOK;
				}

				int size = mInputStream.read(buffer);
				// A chunk that does not end in 0x03 keeps the loop going without resetting the
				// idle time used.
				if (0x03 == buffer[size - 1]) {
					bIsReadOK = true;
					break;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return bIsReadOK;
	}
	
	 /**
	  * Joins several device identifiers, hashes them with MD5 and returns the first 16 of the 32
	  * uppercase hex characters. Any null identifier enters the joined string as the text "null".
	  */
	 private String getUID(int len) {
		    TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		    String m_szImei = TelephonyMgr.getDeviceId();

		    // Each term adds one digit, the length mod 10: a 12-character Build.BOARD adds "2". So
		    // this is "35" plus 13 digits.
		    String m_szDevIDShort = "35" +
		        Build.BOARD.length()%10 + Build.BRAND.length()%10 +
		        Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 +
		        Build.DISPLAY.length()%10 + Build.HOST.length()%10 +
		        Build.ID.length()%10 + Build.MANUFACTURER.length()%10 +
		        Build.MODEL.length()%10 + Build.PRODUCT.length()%10 +
		        Build.TAGS.length()%10 + Build.TYPE.length()%10 +
		        Build.USER.length()%10;
		            
		    String m_szAndroidID = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		    
		    WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		    String m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
		    
		    BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); 
		    String m_szBTMAC = m_BluetoothAdapter.getAddress(); 

		    String m_szLongID = m_szImei + m_szDevIDShort + m_szAndroidID+ m_szWLANMAC +m_szBTMAC;
		   
		    MessageDigest m = null;
			try {
				m = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		    m.update(m_szLongID.getBytes(), 0, m_szLongID.length());
		    byte p_md5Data[] = m.digest();          
		    String m_szUniqueID = new String();
		    
		    // Each digest byte becomes two hex digits: 0x0F gives "0f", which is "0F" after
		    // toUpperCase.
		    for (int i=0;i<p_md5Data.length;i++) 
		    {        
		        int b =  (0xFF & p_md5Data[i]);  
		        // if it is a single digit, make sure it have 0 in front (proper padding)   
		        if (b <= 0xF) 
		            m_szUniqueID+="0";               
		        // add number to string   
		        m_szUniqueID+=Integer.toHexString(b);      
		    }   
		    // hex string to uppercase   
		    m_szUniqueID   = m_szUniqueID.toUpperCase();
		    return m_szUniqueID.substring(0, 16);
		}
	 
		/**
		 * 获取数据采集返回值
		 */
		private String getSJCJResponse(String ywMsg) {
			// 服务的地址或名称空间
			preferences = getSharedPreferences("IPAddresst", Context.MODE_PRIVATE);
			editor = preferences.edit();
			// The host comes from the "service" preference with fixed port 8701. If the preference
			// is unset, the URL host is the text "null".
			String SHOW_IP = preferences.getString("service", null);
			String SERVICE_URL = "http://" +SHOW_IP+":8701/SJCJService.asmx";
			// 服务的方法名称
			String methodName = "Dataplatform";
			String ret = "";
			// 服务的命名空间+服务的方法名称为action
			// 创建HttpTransportSE对象，传递WebService服务器地址
			HttpTransportSE httpTransport = new HttpTransportSE(SERVICE_URL);
			httpTransport.debug = true;
			// 创建SoapObject对象
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			SoapObject soapObject = new SoapObject("http://SJCJService/",
					methodName);

			// ywid is fixed at "006", the same code as YWLX in the header.
			soapObject.addProperty("ywid", "006");
			preferences = getSharedPreferences("IPAddresst", Context.MODE_PRIVATE);
			editor = preferences.edit();
			String debug = preferences.getString("debug", null);
			// A debug setting containing "1" sends a fixed test message instead of the built one.
			// Otherwise the field sendSJCJProperty is sent, which the submit handler set just
			// before starting this worker.
			if(debug != null && debug.length()>0) {
				if(debug.indexOf("1")>=0) {
					soapObject.addProperty("ywMsg", "<HEADER>20150617070120001|006|0001-C-06|20140916105542|0"+"<DATA>ADMIN_KEY_PLACEHOLDER|20140916105542-edz|RD160034|110101199001010000|王明|21010000001|1|1|1|1|0<PARA>"+"备注信息1|备注信息2|备注信息3。。。。<END>");
				}else {
					soapObject.addProperty("ywMsg", sendSJCJProperty);
				}
			}else {
				soapObject.addProperty("ywMsg", sendSJCJProperty);
			}

			envelope.bodyOut = soapObject;
			// dotNet makes ksoap2 format the envelope in the way a .NET ASMX service expects.
			envelope.dotNet = true;
			try {
				// 调用WebService
				httpTransport.call("http://SJCJService/" + methodName, envelope);
				// When there is a response, the first property of bodyIn, as a string, is the
				// result the submit handler checks.
				if (envelope.getResponse() != null) {
					// 获取服务器响应返回的SoapObject
					SoapObject result = (SoapObject) envelope.bodyIn;
					// 获取返回的结果
					ret = result.getProperty(0).toString();
				}
			} catch (HttpResponseException e) {
				e.printStackTrace();
				ret = e.toString();
			} catch (IOException e) {
				e.printStackTrace();
				ret = e.toString();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				ret = e.toString();
			}
			// Returns the error on an HTTP, IO or parse failure, and "" when the response is null.
			return ret;
		}
	
}
