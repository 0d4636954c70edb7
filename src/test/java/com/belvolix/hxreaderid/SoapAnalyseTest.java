/*
 * Checks SoapAnalyse's message text of tagged sections (<HEADER>, <DATA>, <PARA>, <FILE…>, <END>)
 * whose fields are separated by |. It covers building each section, joining sections, reading
 * fields back and a Bitmap round trip through Base64.
 */
package com.belvolix.hxreaderid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoapAnalyseTest {
	/**
	 * A first call opens the section with its tag and closes it with the next section's tag. A
	 * later call inserts | before the new field, so J1 then 005 gives <HEADER>J1|005<DATA>.
	 */
	private static final String HEADER = SoapAnalyse.editHeader(SoapAnalyse.editHeader("", "J1"), "005");
	/**
	 * An empty value still adds its separator: a then "" gives <DATA>a|<PARA>.
	 */
	private static final String DATA = SoapAnalyse.editData(SoapAnalyse.editData("", "a"), "");

	@Test
	public void buildsSections() {
		assertEquals("<HEADER>J1|005<DATA>", HEADER);
		assertEquals("<DATA>a|<PARA>", DATA);
		assertEquals("<PARA>p|q<FILE>", SoapAnalyse.editPara(SoapAnalyse.editPara("", "p"), "q"));
		assertEquals("<FILE2>n|b<END>", SoapAnalyse.editFile(SoapAnalyse.editFile("", 2, "n"), 2, "b"));
		// Index 0 leaves the number out of the tag: <FILE>, not <FILE0>.
		assertEquals("<FILE>n<END>", SoapAnalyse.editFile("", 0, "n"));
		assertEquals("J1|005", SoapAnalyse.getHeader(HEADER + "x"));
	}

	@Test
	public void joinsMessages() {
		// Each later part replaces the closing tag of the one before, so every tag appears only
		// once.
		assertEquals("<HEADER>J1|005<DATA>a|<PARA>p<END>", SoapAnalyse.editSoapCmd(HEADER, DATA, "<PARA>p<END>", ""));
		assertEquals("<HEADER>J1|005<DATA>a|<PARA>p<FILE>f<END>",
				SoapAnalyse.editSoapCmd(HEADER, DATA, "<PARA>p<FILE>", "<FILE>f<END>"));
		assertEquals("<HEADER>J1|005<DATA>a|<PARA>p<FILE1>f1<FILE2>f2<FILE3>f3<END>", SoapAnalyse.editSoapCmdEx(HEADER,
				DATA, "<PARA>p<FILE1>", "<FILE1>f1<END>", "<FILE2>f2<END>", "<FILE3>f3<END>"));
		assertEquals("<HEADER>J1|005<DATA>a|<PARA>p<FILE1>n|b<END>",
				SoapAnalyse.editSoapCmdEx2(HEADER, DATA, "<PARA>p<FILE1>", "<FILE1>n|b<END>"));
	}

	@Test
	public void splitsWords() {
		String fields = "成功|a||c";
		String[] words = {"成功", "a", "", "c"};
		for (String word : words) {
			assertEquals(word, SoapAnalyse.getWord(fields));
			fields = SoapAnalyse.getWordNext(fields);
		}
		// A leading | yields an empty first word. For a string without |, getWordNext returns the
		// string itself, as "c" shows.
		assertEquals("", SoapAnalyse.getWord("|b"));
		assertEquals("b", SoapAnalyse.getWordNext("|b"));
		assertEquals("c", SoapAnalyse.getWordNext("c"));
		assertEquals("失败", SoapAnalyse.getData("<HEADER>h<DATA>失败<PARA><END>"));
		assertEquals("p", SoapAnalyse.getPara("<PARA>p<FILE>f<END>"));
		assertEquals("f", SoapAnalyse.getFile("<PARA>p<FILE>f<END>"));
	}

	@Test
	public void turnsBitmapsIntoBase64AndBack() {
		Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		Bitmap back = SoapAnalyse.Base64ToBitmap(SoapAnalyse.BitmapToBase64(bitmap), "x.jpg", "jpg");
		assertNotNull(back);
		assertEquals(4, back.getWidth());
		assertEquals(3, back.getHeight());
		assertEquals(9, SoapAnalyse.getRandomString(9).length());
	}
}
