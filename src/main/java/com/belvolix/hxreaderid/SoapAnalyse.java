/*
 * Builds and takes apart a tagged command string laid out as <HEADER>…<DATA>…<PARA>…<FILE>…<END>,
 * where fields inside a section are separated by "|". The get methods return the text between one
 * tag and the next. The edit methods grow a one-section fragment such as "<DATA>a|b<PARA>", and
 * the editSoapCmd variants join such fragments into a whole command. The class also has pipe-list
 * walkers, a random-string generator, and JPEG/Base64 conversion for bitmaps.
 */
package com.belvolix.hxreaderid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

public class SoapAnalyse {
	/**
	 * Returns the text between <HEADER> and <DATA>, so "<HEADER>a|b<DATA>x" gives "a|b". If <DATA>
	 * is absent, indexOf gives -1 and substring throws.
	 */
	public static String getHeader(String data) {
		String Start = "<HEADER>";
		String End = "<DATA>";

		int StartIndex = data.indexOf(Start);
		StartIndex += Start.length();
		int EndIndex = data.indexOf(End);
		String Result = data.substring(StartIndex, EndIndex);
		return Result;
	}
	
	/**
	 * editHeader("", "A") starts a fragment "<HEADER>A<DATA>", and passing that back with "B"
	 * gives "<HEADER>A|B<DATA>". Any text outside the two tags in the input is dropped.
	 */
	public static String editHeader(String data,String add) {
		String Start = "<HEADER>";
		String End = "<DATA>";
		String Result;

		if (data.length() <= 0) {
			Result = Start + add + End;
		} else {
			int StartIndex = data.indexOf(Start);
			StartIndex += Start.length();
			int EndIndex = data.indexOf(End);
			Result = data.substring(StartIndex, EndIndex);
			
			Result = Start + Result + "|" + add + End;
		}

		return Result;
	}
	
	public static String getData(String data) {
		String Start = "<DATA>";
		String End = "<PARA>";

		int StartIndex = data.indexOf(Start);
		StartIndex += Start.length();
		int EndIndex = data.indexOf(End);
		String Result = data.substring(StartIndex, EndIndex);
		return Result;
	}

	
	/**
	 * Same scheme as editHeader for the section from <DATA> to <PARA>.
	 */
	public static String editData(String data,String add) {
		String Start = "<DATA>";
		String End = "<PARA>";
		String Result;

		if (data.length() <= 0) {
			Result = Start + add + End;
		} else {
			int StartIndex = data.indexOf(Start);
			StartIndex += Start.length();
			int EndIndex = data.indexOf(End);
			Result = data.substring(StartIndex, EndIndex);
			
			Result = Start + Result + "|" + add + End;
		}

		return Result;
	}

	
	public static String getPara(String data) {
		String Start = "<PARA>";
		String End = "<FILE>";

		int StartIndex = data.indexOf(Start);
		StartIndex += Start.length();
		int EndIndex = data.indexOf(End);
		String Result = data.substring(StartIndex, EndIndex);
		return Result;
	}
	
	/**
	 * Same scheme for the section from <PARA> to <FILE>.
	 */
	public static String editPara(String data,String add) {
		String Start = "<PARA>";
		String End = "<FILE>";
		String Result;

		if (data.length() <= 0) {
			Result = Start + add + End;
		} else {
			int StartIndex = data.indexOf(Start);
			StartIndex += Start.length();
			int EndIndex = data.indexOf(End);
			Result = data.substring(StartIndex, EndIndex);
			
			Result = Start + Result + "|" + add + End;
		}

		return Result;
	}
	
	public static String getFile(String data) {
		String Start = "<FILE>";
		String End = "<END>";

		int StartIndex = data.indexOf(Start);
		StartIndex += Start.length();
		int EndIndex = data.indexOf(End);
		String Result = data.substring(StartIndex, EndIndex);
		return Result;
	}
	
	/**
	 * A positive num numbers the opening tag, so editFile("", 2, "x") gives "<FILE2>x<END>". Zero
	 * or negative num uses plain <FILE>, and the closing tag is <END> either way.
	 */
	public static String editFile(String data,int num,String add) {
		
		String Start;
		if(num>0){
			Start = "<FILE" + num + ">";
		}else{
			Start = "<FILE>";
		}
		String End = "<END>";
		String Result;

		if (data.length() <= 0) {
			Result = Start + add + End;
		} else {
			int StartIndex = data.indexOf(Start);
			StartIndex += Start.length();
			int EndIndex = data.indexOf(End);
			Result = data.substring(StartIndex, EndIndex);
			
			Result = Start + Result + "|" + add + End;
		}

		return Result;
	}
	
	// 生成新的SOAP命令,<FILE>可为空
	public static String editSoapCmd(String HEADER,String DATA,String PARA,String FILE) {
		String sHEADER = "<HEADER>";
		String sDATA = "<DATA>";
		String sPARA = "<PARA>";
		String sFILE = "<FILE>";
		String sEND = "<END>";

		int StartIndex;
		int EndIndex;

		String Result = "";

		// The HEADER fragment is copied together with its closing <DATA>, and each later fragment
		// adds its body plus its closing tag, so one fragment's closing tag opens the next.
		// "<HEADER>h<DATA>", "<DATA>d<PARA>", "<PARA>p<FILE>" and "<FILE>f<END>" give
		// "<HEADER>h<DATA>d<PARA>p<FILE>f<END>".
		StartIndex = HEADER.indexOf(sHEADER);
		EndIndex = HEADER.indexOf(sDATA) + sDATA.length();
		Result += HEADER.substring(StartIndex, EndIndex);

		StartIndex = DATA.indexOf(sDATA) + sDATA.length();
		EndIndex = DATA.indexOf(sPARA) + sPARA.length();
		Result += DATA.substring(StartIndex, EndIndex);

		if (FILE.length() > 0) {
			StartIndex = PARA.indexOf(sPARA) + sPARA.length();
			EndIndex = PARA.indexOf(sFILE) + sFILE.length();
			Result += PARA.substring(StartIndex, EndIndex);

			StartIndex = FILE.indexOf(sFILE) + sFILE.length();
			EndIndex = FILE.indexOf(sEND) + sEND.length();
			Result += FILE.substring(StartIndex, EndIndex);
		} else {
			// With an empty FILE, PARA must end in <END> rather than <FILE>. Its body is copied
			// and a single <END> is added, so the command has no file section.
			sFILE = sEND;
			StartIndex = PARA.indexOf(sPARA) + sPARA.length();
			EndIndex = PARA.indexOf(sFILE);
			Result += PARA.substring(StartIndex, EndIndex);

			Result += sEND;
		}

		return Result;
	}

	// 生成新的SOAP命令,包含<FILE1>、<FILE2>与<FILE3>
	public static String editSoapCmdEx(String HEADER,String DATA,String PARA,String FILE1,String FILE2,String FILE3) {
		String sHEADER = "<HEADER>";
		String sDATA = "<DATA>";
		String sPARA = "<PARA>";
		String sFILE1 = "<FILE1>";
		String sFILE2 = "<FILE2>";
		String sFILE3 = "<FILE3>";
		String sEND = "<END>";

		int StartIndex;
		int EndIndex;

		String Result = "";

		StartIndex = HEADER.indexOf(sHEADER);
		EndIndex = HEADER.indexOf(sDATA) + sDATA.length();
		Result += HEADER.substring(StartIndex, EndIndex);

		StartIndex = DATA.indexOf(sDATA) + sDATA.length();
		EndIndex = DATA.indexOf(sPARA) + sPARA.length();
		Result += DATA.substring(StartIndex, EndIndex);

			// PARA is copied through a closing <FILE1>, FILE1 adds only its body, and FILE2 and
			// FILE3 add their opening tag and body without <END>. With "<FILE1>a<END>",
			// "<FILE2>b<END>" and "<FILE3>c<END>" as made by editFile, the tail becomes
			// "<FILE1>a<FILE2>b<FILE3>c<END>".
			StartIndex = PARA.indexOf(sPARA) + sPARA.length();
			EndIndex = PARA.indexOf(sFILE1) + sFILE1.length();
			Result += PARA.substring(StartIndex, EndIndex);

			StartIndex = FILE1.indexOf(sFILE1) + sFILE1.length();
			EndIndex = FILE1.indexOf(sEND);
			Result += FILE1.substring(StartIndex, EndIndex);

			StartIndex = FILE2.indexOf(sFILE2);
			EndIndex = FILE2.indexOf(sEND);
			Result += FILE2.substring(StartIndex, EndIndex);

			StartIndex = FILE3.indexOf(sFILE3);
			EndIndex = FILE3.indexOf(sEND);
			Result += FILE3.substring(StartIndex, EndIndex);

			Result += sEND;

		return Result;
	}
	// 生成新的SOAP命令,包含<FILE1>
	public static String editSoapCmdEx2(String HEADER,String DATA,String PARA,String FILE1) {
		String sHEADER = "<HEADER>";
		String sDATA = "<DATA>";
		String sPARA = "<PARA>";
		String sFILE1 = "<FILE1>";
		String sEND = "<END>";

		int StartIndex;
		int EndIndex;

		String Result = "";

		StartIndex = HEADER.indexOf(sHEADER);
		EndIndex = HEADER.indexOf(sDATA) + sDATA.length();
		Result += HEADER.substring(StartIndex, EndIndex);

		StartIndex = DATA.indexOf(sDATA) + sDATA.length();
		EndIndex = DATA.indexOf(sPARA) + sPARA.length();
		Result += DATA.substring(StartIndex, EndIndex);

			// Same joining as editSoapCmdEx but stops after FILE1's body, so "<FILE1>a<END>" ends
			// the command as "<FILE1>a<END>".
			StartIndex = PARA.indexOf(sPARA) + sPARA.length();
			EndIndex = PARA.indexOf(sFILE1) + sFILE1.length();
			Result += PARA.substring(StartIndex, EndIndex);

			StartIndex = FILE1.indexOf(sFILE1) + sFILE1.length();
			EndIndex = FILE1.indexOf(sEND);
			Result += FILE1.substring(StartIndex, EndIndex);

			Result += sEND;

		return Result;
	}

	public static String getWord(String data) {
		String Not = "|";

		String Result;
		int EndIndex = data.indexOf(Not);
		// With no pipe the whole string is returned; a pipe at index 0 gives an empty word.
		if (EndIndex >= 0) {
			Result = data.substring(0, EndIndex);
		} else {
			Result = data;
		}
		return Result;
	}
	
	public static String getWordNext(String data){
		String Not = "|";

		String Result;
		int StartIndex = data.indexOf(Not)+1;
		int EndIndex = data.length();
		// With no pipe the input comes back unchanged. "1|0|1" gives "0|1", "|b" gives "b".
		if (StartIndex > 0) {
			Result = data.substring(StartIndex, EndIndex);
		} else {
			Result = data;
		}
		return Result;
	}

	//随机字符串
	public static String getRandomString(int length){
		 // Each character is drawn from this 15-character alphabet by a fresh, unseeded Random. A
		 // length of zero or less returns an empty string.
		 String base = "ABCDE0123456789"; 
		 Random random = new Random(); 
		 StringBuffer sb = new StringBuffer(); 
		 for (int i = 0; i < length; i++) { 
		         int number = random.nextInt(base.length()); 
		         sb.append(base.charAt(number)); 
		      } 
		 return sb.toString(); 
	}
    //IMAGE-> Base64
    public static String BitmapToBase64(Bitmap bitmap) {  
        // The bitmap is encoded as JPEG at quality 100, and Base64.DEFAULT wraps the output with
        // line breaks. Any exception, including one from a null bitmap, makes the method return
        // null, and the finally block closes the stream again in every case.
        ByteArrayOutputStream out = null;  
        try {
        	out = new ByteArrayOutputStream();  
        	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);  
            out.flush();  
            out.close();  
            byte[] imgBytes = out.toByteArray(); 
            return Base64.encodeToString(imgBytes, Base64.DEFAULT); 
        } catch (Exception e) {  
        } finally {  
            try {  
                out.flush();  
                out.close();  
            } catch (IOException e) {  
                e.printStackTrace();  
            }  
        }  
        return null;  
    }  
    public static Bitmap Base64ToBitmap(String base64Data , String imgName, String imgFormat) {  
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException, and bytes that are
        // not a decodable image make decodeByteArray return null.
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);  
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);  
        return bitmap;
    }  

	 
}
