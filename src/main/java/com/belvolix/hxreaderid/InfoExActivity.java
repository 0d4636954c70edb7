/*
 * Collects personal details from a form and saves them as coded strings in the private
 * SharedPreferences file "Info". onCreate fills four spinners from array resources and attaches a
 * click listener to the btn_exit button, and that listener does all the work. It reads the inputs
 * in a fixed order. Spinner labels become codes, the two yyyyMMdd dates and the number length are
 * checked, and each value is committed as soon as it is put. A failed check shows a toast and
 * stops, leaving the values already committed in place; only a pass through every check reaches
 * finish().
 */
package com.belvolix.hxreaderid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class InfoExActivity extends Activity {
	/**
	 * The spinners are fields rather than locals because the click listener reads their selections
	 * through InfoExActivity.this; the text views below are final locals that the listener
	 * captures directly.
	 */
	private Spinner mSpinner_leibie;
	private Spinner mSpinner_xingbie;
	private Spinner mSpinner_minzu;
	private Spinner mSpinner_nianxian;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_infoex);
		// All seven inputs are final so the anonymous listener can capture them; each id must
		// exist in activity_infoex, or findViewById returns null.
		final TextView XM = (TextView) findViewById(R.id.editText_xingming);
		final TextView SR = (TextView) findViewById(R.id.editText_shengri);
		final TextView HM = (TextView) findViewById(R.id.editText_haoma);
		final TextView ZZ = (TextView) findViewById(R.id.editText_zhuzhi);
		final TextView QF = (TextView) findViewById(R.id.editText_qianfajiguan);
		final TextView QZ = (TextView) findViewById(R.id.editText_youxiaoqixian);
		final TextView DW = (TextView) findViewById(R.id.editText_danwei);
		mSpinner_leibie = (Spinner) findViewById(R.id.spinner_leibie);
		mSpinner_xingbie = (Spinner) findViewById(R.id.spinner_xingbie);
		mSpinner_minzu = (Spinner) findViewById(R.id.spinner_minzu);
		mSpinner_nianxian = (Spinner) findViewById(R.id.spinner_youxiaoqixian);

		// Each spinner uses the same pattern: labels come from a string-array resource, the closed
		// view uses the simple item layout and the list uses the dropdown layout. The click
		// handler matches these labels by substring, so renaming entries in the arrays changes the
		// codes that get stored.
		ArrayAdapter<CharSequence> mAdapter_leibie = ArrayAdapter
				.createFromResource(this, R.array.leibie,
						android.R.layout.simple_spinner_item);
		mAdapter_leibie
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner_leibie.setAdapter(mAdapter_leibie);

		ArrayAdapter<CharSequence> mAdapter_xingbie = ArrayAdapter
				.createFromResource(this, R.array.xingbie,
						android.R.layout.simple_spinner_item);
		mAdapter_xingbie
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner_xingbie.setAdapter(mAdapter_xingbie);

		ArrayAdapter<CharSequence> mAdapter_minzu = ArrayAdapter
				.createFromResource(this, R.array.minzu,
						android.R.layout.simple_spinner_item);
		mAdapter_minzu
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner_minzu.setAdapter(mAdapter_minzu);

		ArrayAdapter<CharSequence> mAdapter_nianxian = ArrayAdapter
				.createFromResource(this, R.array.nianxian,
						android.R.layout.simple_spinner_item);
		mAdapter_nianxian
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner_nianxian.setAdapter(mAdapter_nianxian);


		// The button with id btn_exit saves as well as exits; the activity closes only after every
		// check below passes.
		Button buttonsave = (Button) findViewById(R.id.btn_exit);
		buttonsave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each value is committed right after it is put, so a later validation failure
				// leaves the earlier keys written. For example, leibie, xingbie, minzu and
				// xingming are stored even when the birth date is too short.
				SharedPreferences preferences = InfoExActivity.this
						.getSharedPreferences("Info", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();

				// Map the selected category to its code
				String My_leibie = (String) InfoExActivity.this.mSpinner_leibie
						.getSelectedItem();
				// The checks run in order and the first label containing the text wins; a label
				// matching none gives "00".
				if (My_leibie.indexOf("在职") >= 0) {
					My_leibie = "01";
				} else if (My_leibie.indexOf("退休") >= 0) {
					My_leibie = "02";
				} else if (My_leibie.indexOf("离职") >= 0) {
					My_leibie = "03";
				} else if (My_leibie.indexOf("续保") >= 0) {
					My_leibie = "04";
				} else {
					My_leibie = "00";
				}
				editor.putString("leibie", My_leibie);
				editor.commit();

				String My_xingbie = (String) InfoExActivity.this.mSpinner_xingbie
						.getSelectedItem();
				// Any label without 男 is stored as "2".
				if (My_xingbie.indexOf("男") >= 0) {
					My_xingbie = "1";
				} else {
					My_xingbie = "2";
				}
				editor.putString("xingbie", My_xingbie);
				editor.commit();

				String My_minzu = (String) InfoExActivity.this.mSpinner_minzu
						.getSelectedItem();
				// Unmatched labels fall back to "01", the same code as 汉.
				if (My_minzu.indexOf("汉") >= 0) {
					My_minzu = "01";
				} else if (My_minzu.indexOf("回") >= 0) {
					My_minzu = "03";
				} else if (My_minzu.indexOf("朝鲜") >= 0) {
					My_minzu = "10";
				} else if (My_minzu.indexOf("满") >= 0) {
					My_minzu = "11";
				} else {
					My_minzu = "01";
				}
				editor.putString("minzu", My_minzu);
				editor.commit();

				String My_xingming = XM.getText().toString();
				editor.putString("xingming", My_xingming);
				editor.commit();

				// Birth date is expected as yyyyMMdd
				String My_shengri = SR.getText().toString();
				// Only the first eight characters are parsed, as year 0-4, month 4-6 and day 6-8.
				// A longer entry passes and is stored whole under chusheng.
				if (My_shengri.length() < 8) {
					Toast.makeText(getApplicationContext(), "出生日期长度错误，例19600630",
							Toast.LENGTH_SHORT).show();
				} else {
					int My_nian = Integer.parseInt(My_shengri.substring(0, 4));
					// Years of 2049 and later are rejected here, while the validity date check
					// below rejects only years above 2049.
					if (My_nian >= 2049) {
						Toast.makeText(getApplicationContext(),
								"出生日期年越期，例19600630", Toast.LENGTH_SHORT).show();
					} else {
						int My_yue = Integer.parseInt(My_shengri.substring(4,
								6));
						if (My_yue > 12) {
							Toast.makeText(getApplicationContext(),
									"出生日期月越期，例19600630", Toast.LENGTH_SHORT)
									.show();
						} else {
							int My_ri = Integer.parseInt(My_shengri.substring(
									6, 8));
							// This is the Gregorian leap rule. 2000 is a leap year because it
							// divides by 400, so February allows 29 days; 1900 divides only by
							// 100, so February stops at 28.
							if (My_nian % 4 == 0 && My_nian % 100 != 0
									|| My_nian % 400 == 0) {
								if (My_yue == 1 || My_yue == 3 || My_yue == 5
										|| My_yue == 7 || My_yue == 8
										|| My_yue == 10 || My_yue == 12) {
									if (My_ri > 31) {
										Toast.makeText(getApplicationContext(),
												"出生日期日越期，例19600630",
												Toast.LENGTH_SHORT).show();
										// Returning leaves the activity open so the user can
										// correct the date.
										return;
									}
								} else if (My_yue == 2) {
									if (My_ri > 29) {
										Toast.makeText(getApplicationContext(),
												"出生日期日越期，例19600630",
												Toast.LENGTH_SHORT).show();
										return;
									}
								} else {
									if (My_ri > 30) {
										Toast.makeText(getApplicationContext(),
												"出生日期日越期，例19600630",
												Toast.LENGTH_SHORT).show();

										return;
									}
								}
							} else {
								if (My_yue == 1 || My_yue == 3 || My_yue == 5
										|| My_yue == 7 || My_yue == 8
										|| My_yue == 10 || My_yue == 12) {
									if (My_ri > 31) {
										Toast.makeText(getApplicationContext(),
												"出生日期日越期，例19600630",
												Toast.LENGTH_SHORT).show();
										return;
									}
								} else if (My_yue == 2) {
									if (My_ri > 28) {
										Toast.makeText(getApplicationContext(),
												"出生日期日越期，例19600630",
												Toast.LENGTH_SHORT).show();
										return;
									}
								} else {
									if (My_ri > 30) {
										Toast.makeText(getApplicationContext(),
												"出生日期日越期，例19600630",
												Toast.LENGTH_SHORT).show();
										return;
									}
								}
							}
							// The raw typed text is saved, not a reformatted date.
							editor.putString("chusheng", My_shengri);
							editor.commit();

							String My_haoma = HM.getText().toString();
							// Only a minimum length of 18 is enforced; the characters themselves
							// are not checked.
							if (My_haoma.length() < 18) {
								Toast.makeText(getApplicationContext(), "身份号码长度错误",
										Toast.LENGTH_SHORT).show();
							} else {
								editor.putString("haoma", My_haoma);
								editor.commit();

								String My_zhuzhi = ZZ.getText().toString();
								editor.putString("zhuzhi", My_zhuzhi);
								editor.commit();

								String My_qianfa = QF.getText().toString();
								// The value is stored under the key qiangfa, and anything reading
								// the Info file must use that spelling.
								editor.putString("qiangfa", My_qianfa);
								editor.commit();

								// Validity start date is expected as yyyyMMdd
								String My_qixian = QZ.getText().toString();
								if (My_qixian.length() < 8) {
									Toast.makeText(getApplicationContext(), "有限期限长度错误，例19600630",
											Toast.LENGTH_SHORT).show();
								} else {
									// The validity start date goes through the same year, month
									// and day checks as the birth date, with the different year
									// limit noted above.
									int My_nian2 = Integer.parseInt(My_qixian.substring(0, 4));
									if (My_nian2 > 2049) {
										Toast.makeText(getApplicationContext(),
												"有限年限年越期，例19600630", Toast.LENGTH_SHORT)
												.show();
									} else {
										int My_yue2 = Integer.parseInt(My_qixian.substring(4, 6));
										if (My_yue2 > 12) {
											Toast.makeText(getApplicationContext(),
													"有效年限月越期，例19600630", Toast.LENGTH_SHORT)
													.show();
										} else {
											int My_ri2 = Integer.parseInt(My_qixian.substring(6, 8));
											if (My_nian2 % 4 == 0 && My_nian2 % 100 != 0 || My_nian2 % 400 == 0) {
												if (My_yue2 == 1 || My_yue2 == 3 || My_yue2 == 5
														|| My_yue2 == 7 || My_yue2 == 8
														|| My_yue2 == 10 || My_yue2 == 12) {
													if (My_ri2 > 31) {
														Toast.makeText(getApplicationContext(),
																"有效年限日越期，例19600630",
																Toast.LENGTH_SHORT).show();
														return;
													}
												} else if (My_yue2 == 2) {
													if (My_ri2 > 29) {
														Toast.makeText(getApplicationContext(),
																"有效年限日越期，例19600630",
																Toast.LENGTH_SHORT).show();
														return;
													}
												} else {
													if (My_ri2 > 30) {
														Toast.makeText(getApplicationContext(),
																"有效年限日越期，例19600630",
																Toast.LENGTH_SHORT).show();
														return;
													}
												}
											} else {
												if (My_yue2 == 1 || My_yue2 == 3 || My_yue2 == 5
														|| My_yue2 == 7 || My_yue2 == 8
														|| My_yue2 == 10 || My_yue2 == 12) {
													if (My_ri2 > 31) {
														Toast.makeText(getApplicationContext(),
																"有效年限日越期，例19600630",
																Toast.LENGTH_SHORT).show();
														return;
													}
												} else if (My_yue2 == 2) {
													if (My_ri2 > 28) {
														Toast.makeText(getApplicationContext(),
																"有效年限日越期，例19600630",
																Toast.LENGTH_SHORT).show();
														return;
													}
												} else {
													if (My_ri2 > 30) {
														Toast.makeText(getApplicationContext(),
																"有效年限日越期，例19600630",
																Toast.LENGTH_SHORT).show();
														return;
													}
												}
											}
											// The selected term decides the end of the range.
											// mymon and myday are rebuilt from the parsed
											// integers, so single digits get their leading zero
											// back.
											String My_nianxian = (String) InfoExActivity.this.mSpinner_nianxian
													.getSelectedItem();
											String mymon = "";
											String myday = "";
											// Build "yyyy.MM.dd—end", the end being either "长期" or start year plus the selected number of years
											if (My_nianxian.indexOf("长期") >= 0) {
												if (My_yue2 < 10) {
													mymon = "0" + My_yue2;
												} else {
													mymon = "" + My_yue2;
												}
												if (My_ri2 < 10) {
													myday = "0" + My_ri2;
												} else {
													myday = "" + My_ri2;
												}
												// For example, a start of 20150301 gives
												// "2015.03.01—长期".
												My_qixian = My_nian2 + "." + mymon + "." + myday + "—" + "长期";
											} else {
												if (My_yue2 < 10) {
													mymon = "0" + My_yue2;
												} else {
													mymon = "" + My_yue2;
												}
												if (My_ri2 < 10) {
													myday = "0" + My_ri2;
												} else {
													myday = "" + My_ri2;
												}
												// The first two characters of the term label are
												// parsed as a number of years and added to the start
												// year, keeping the month and day. A start of
												// 20150301 with a label beginning "10" gives
												// "2015.03.01—2025.03.01".
												int jiezhiriqi = Integer.parseInt(My_nianxian
														.substring(0, 2));
												My_qixian = My_nian2 + "." + mymon + "." + myday + "—"
														+ (My_nian2 + jiezhiriqi) + "." + mymon
														+ "." + myday;
											}
											// Unlike chusheng, qixian holds the formatted range
											// rather than the typed text.
											editor.putString("qixian", My_qixian);
											editor.commit();

											String My_danwei = DW.getText().toString();
											editor.putString("danwei", My_danwei);
											editor.commit();

											// This is reached only after every value has been
											// committed.
											finish();
										}
									}
								}
							}
						}
					}
				}
			}
		});
	}
}
