/*
 * Fetches per-country fuel prices from remote HTML tables and currency rates from a JSON endpoint,
 * converts local prices to euros, and writes rows through the app's prices content provider. It
 * also keeps in-memory lists of countries, currencies and station prices that screens index and
 * sort. updateFromFile blocks until the rates request finishes, which sets the shared jo and
 * EUR_RATE fields. It then replaces that date's rows from the price table and calls
 * updatePriceChange to fill comparison columns from an earlier date; updateWages later patches the
 * wage column of existing rows. Each update overwrites jo, EUR_RATE and RATES_DATE, so two updates
 * running at once would read each other's rates.
 */
package lt.jalvazo.fuelprice;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import lt.jalvazo.fuelprice.db.DBContract;
import lt.jalvazo.fuelprice.db.DataStructs;
import lt.jalvazo.fuelprice.html.HtmlHelper;
import lt.jalvazo.fuelprice.utils.DateUtils;
import lt.jalvazo.fuelprice.utils.LogUtils;
import lt.jalvazo.fuelprice.utils.MiscUtils;

import org.htmlcleaner.TagNode;
import org.json.JSONObject;

public class DataUpdates {
	private final static boolean DEBUG = false;
	private final static String TAG = "fuelprice.data_updates";
	final String URL_FILE = "htm/2014-04-30.htm";
	final String URL_FALKO = "http://fuel-prices.example/fuel/";
	final String URL_WIKI_WAGE = URL_FALKO + "wiki_wages.html";
	/**
	 * Rates keyed by currency code, taken from the "rates" member of the last response. It is null
	 * after a failed request, which makes every price conversion fall back to the euro value
	 * printed on the page.
	 */
	public JSONObject jo; // rates JSON object
    /**
     * The EUR value from the last rates object, used as the multiplier that turns a converted
     * price into euros. It is reset to 1 when the request fails or the value is zero, so later
     * divisions by it stay defined.
     */
    public float EUR_RATE = 1;
    /**
     * Date of the rates being fetched. It is set before each request because the callbacks read it
     * to format UPDATE_DATE and to pick a nested rates object.
     */
    public String RATES_DATE;
	final HtmlHelper htmlHelper;

	List<DataStructs.AItem> COUNTRIES;
	List<DataStructs.PItem> PRICE_ALL;
	List<DataStructs.CItem> CURRENCIES;
	List<DataStructs.APItem> APRICES;
	
	public DataUpdates() {
		htmlHelper = new HtmlHelper();
		COUNTRIES = new ArrayList<DataStructs.AItem>();
		PRICE_ALL = new ArrayList<DataStructs.PItem>();
		CURRENCIES = new ArrayList<DataStructs.CItem>();
		APRICES = new ArrayList<DataStructs.APItem>();
	}
	
	/**
	 * Reads the first "wikitable sortable" table on the wage page and skips its header row at
	 * index 0. For each row with more than five cells it updates the wage of that country's row
	 * for strdate. Returns true once any update is issued, even if the update matched no row; a
	 * missing page or table returns false.
	 */
	public Boolean updateWages(Context ctx,String strdate){
		boolean ok = false;
		try {
			final TagNode rootNode = htmlHelper.Update(URL_WIKI_WAGE);
			if(rootNode!=null){
				ContentValues cv = new ContentValues();
							
				final TagNode nodesT[] = rootNode.getElementsByAttValue("class","wikitable sortable", true, false);
				if(nodesT.length>0){
					TagNode nodesA[];
					final TagNode nodes[] = nodesT[0].getElementsByName("tr", true);
					String sl="";
					for (int i = 1; i < nodes.length; i++) {
						nodesA = nodes[i].getElementsByName("td", true);
						if(nodesA.length>5){
							String cou = nodesA[0].getText().toString().trim(); // country
							try {
								// The first link's title is preferred over the cell text, and a
								// trailing note in parentheses is dropped, so "Name (note)"
								// becomes "Name". If the cell has no link, the caught exception
								// keeps the plain text.
								cou = nodesA[0].getElementsByName("a", true)[0].getAttributeByName("title").trim();
								if(cou.contains("(")) cou = cou.split("\\(")[0].trim();
							} catch (Exception e) {
									Log.e(TAG, LogUtils.getErr(e));
								}
							// These two names are rewritten so they can equal the country values
							// stored in price rows, because the update below matches on the exact
							// country.
							if(cou.equalsIgnoreCase("Republic of Macedonia")) cou = "Macedonia";
							else if(cou.equalsIgnoreCase("Republic of Ireland")) cou = "Ireland";
			
							sl = nodesA[5].getText().toString().trim(); // wage
							// Strips a footnote marker and the thousands separators, so "1,234[5]"
							// becomes "1234".
							if(sl.contains("[")) sl = sl.split("\\[")[0];
							sl = sl.replaceAll(",", "");
							cv.put("wage", sl);
							// Only existing rows for strdate are changed; a country with no price
							// row for that date is left without a wage.
							ctx.getContentResolver().update(DBContract.CONTENT_URI_PRICES, cv, "date=? and country=?", new String[]{strdate,cou});
							ok = true;
						} 
					}	
				}
			}
			
		} catch (Exception e) {
			Log.e(TAG, LogUtils.getErr(e));
		}
		return ok;
	}
	
	/**
	 * strdate is in yyyy-MM-dd form, and its first four characters pick the year folder. SL lists
	 * the countries to keep. Returns true if at least one price row was inserted, and only then
	 * updates the comparison columns.
	 */
	public Boolean updateFromFile(Context ctx, final String strdate, SharedPreferences sharedPrefs, String[] SL){
		boolean ok = false; 
		RATES_DATE=strdate;
		try {
			String strurl =URL_FALKO + "cr" + strdate.substring(0, 4) + "/" + strdate + ".htm";
			AQuery aq = new AQuery(ctx);

			// The callback runs when the rates response arrives; cb.block() below waits for it, so
			// the rows parsed below use this date's jo and EUR_RATE.
			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
				public void callback(String url, JSONObject json, AjaxStatus status) {
					
					if (json != null) {
						try {
							// The "rates" member becomes the shared jo read by the row conversion
							// below.
							jo = (JSONObject) json.get("rates");
							if(jo!=null){
								if(Locale.getDefault().getLanguage().equalsIgnoreCase("lt"))
									MainActivity.UPDATE_DATE = DateUtils.getLTMonth(DateUtils.getStrFromTempl2("yyyy MMMM d", RATES_DATE, null)+ " d.");
									else MainActivity.UPDATE_DATE = DateUtils.getStrFromTempl2("d MMMM, yyyy", RATES_DATE, null);
								EUR_RATE = MiscUtils.toFloat(jo.optString("EUR"));
								// Every currency rate is divided by the EUR rate, so each stored
								// rate is expressed per euro. A missing or zero EUR rate leaves
								// EUR_RATE at 1, which avoids dividing by zero.
								if(EUR_RATE>0){ // rates relative to EUR
								for(int i=0; i< CURRENCIES.size(); i++){
									DataStructs.CItem p = CURRENCIES.get(i);
									// Fills each CURRENCIES item with its rate per euro. For
									// example, with EUR 0.8 and a code at 4.0, the stored rate is
									// 4.0 / 0.8 = 5.0.
									p.setRate(MiscUtils.toFloat(jo.optString(p.getCur()))/EUR_RATE);
								}}else EUR_RATE=1;
							}
							
							
						} catch (Exception e) {
							jo = null;
							EUR_RATE = 1;
							Log.d(TAG, LogUtils.getErr(e));
						}
					} else {
						// ajax error, show error code
						jo = null;
						EUR_RATE = 1;
						Log.d(TAG, "Error:" + status.getCode());
					}
				}

			};
			// The rates request is awaited before the price page below is fetched. A failed rates
			// request clears jo and resets EUR_RATE to 1, and rows then fall back to the euro value
			// printed in the page.
			aq.ajax(strurl, JSONObject.class, cb); 
			// Waits here so that jo and EUR_RATE belong to strdate before any row is converted.
			cb.block();

			
			// The price page sits in the year folder without the "cr" prefix used for rates.
			strurl = URL_FALKO +strdate.substring(0, 4)+"/"+strdate+".htm";
		
			SharedPreferences.Editor ed = sharedPrefs.edit();
			// The last-update date is stored before the page is fetched, so it is saved even when
			// the page then fails to load.
			ed.putString("FUEL_LAST_UPDATE",strdate);
			ed.commit();
			
			final TagNode rootNode = htmlHelper.Update(strurl);
			if (rootNode == null) {
				return ok;
				
			}
			final TagNode nodes[] = rootNode.getElementsByName("tr", true);
			// Old rows for this date are deleted only when the page has at least one table row, so
			// an empty page keeps the previous data.
			if(nodes.length>0) ctx.getContentResolver().delete(DBContract.CONTENT_URI_PRICES, "date=?", new String[]{strdate});
			for (int i = 0; i < nodes.length; i++) {
				final TagNode nodesT[] = nodes[i].getElementsByName("td", true);
				// Data rows have exactly ten cells. The header row, whose first cell reads "Nr.",
				// is skipped.
				if(nodesT.length==10 && !nodesT[0].getText().toString().equalsIgnoreCase("Nr.")){
					// Countries outside SL are ignored, so they get no row.
					if(MiscUtils.checkInSL(nodesT[2].getText().toString().trim(), SL)){
						ContentValues cv = new ContentValues();
						String sl = DateUtils.getStrFromTempl("yyyy-MM-dd", nodesT[9].getText().toString().trim(), null);
						cv.put("date", sl);
						
						// This replaces the value put just above, so every row is stored under the
						// requested date.
						cv.put("date", strdate);
						cv.put("country", nodesT[2].getText().toString().trim());
						
						// The EU flag is true when the second cell has any text left after
						// removing &nbsp;.
						cv.put("eu", nodesT[1].getText().toString().replaceAll("&nbsp;","").trim().length()>0);
						
						// Decimal commas become dots and the cell is split on spaces. With four
						// tokens, the second is the euro price, the third a currency code and the
						// fourth the local price. With two tokens, only the euro price is present;
						// any other count stores "0".
						sl = nodesT[3].getText().toString().trim().replaceAll("&nbsp;", "").replaceAll(",", "\\.");
						String[] slT = sl.split(" ");
						if (slT.length == 4) {
							String slFiat = "";
							if (slT[2].trim().length() > 0) {
								slFiat = slT[2].trim();
								cv.put("val", slFiat);
							}
							
							if(slFiat==null) slFiat = "";
							
							String slPrice = slT[3].trim();
							cv.put("pet_v", slPrice);
							
							if(slPrice==null) slPrice = "";
							
							// Converts only when a currency code, a local price and rates are all
							// present; otherwise the page's euro value in token two is stored.
							if(slFiat.length()>0 && slPrice.length()>0 && jo!=null){
								// Local price / rate of the code * EUR_RATE, for example 5.00 /
								// 4.00 * 0.8 = "1.000". Locale.US keeps the decimal separator a
								// dot whatever the device locale is.
								try {cv.put("pet_e", String.format(Locale.US, "%.3f", MiscUtils.toFloat(slPrice)/MiscUtils.toFloat(jo.optString(slFiat))*EUR_RATE));
								} catch (Exception e) {
									cv.put("pet_e", slT[1].trim());
								}
							}else cv.put("pet_e", slT[1].trim());
							
						} else if(slT.length == 2){
							cv.put("pet_e", slT[1].trim());
						}else cv.put("pet_e", "0");
						
						// Diesel uses the same token rules, stored in dyz_v and dyz_e. The "val"
						// column is overwritten by each fuel that has a code, so the last such
						// fuel wins.
						sl = nodesT[4].getText().toString().trim().replaceAll("&nbsp;", "").replaceAll(",", "\\.");
						slT = sl.split(" ");
						if (slT.length == 4) {
							String slFiat = "";
							if (slT[2].trim().length() > 0) {
								slFiat = slT[2].trim();
								cv.put("val", slFiat);
							}
							
							if(slFiat==null) slFiat = "";
							
							String slPrice = slT[3].trim();
							cv.put("dyz_v", slPrice);
							if(slPrice==null) slPrice = "";
							
							if(slFiat.length()>0 && slPrice.length()>0 && jo!=null){
								try {cv.put("dyz_e", String.format(Locale.US, "%.3f", MiscUtils.toFloat(slPrice)/MiscUtils.toFloat(jo.optString(slFiat))*EUR_RATE));
								} catch (Exception e) {
									cv.put("dyz_e", slT[1].trim());
								}
							}else cv.put("dyz_e", slT[1].trim());
						} else if(slT.length == 2){
							cv.put("dyz_e", slT[1].trim());
						}else cv.put("dyz_e", "0");
						
						// LPG follows the same rules, stored in lpg_v and lpg_e.
						sl = nodesT[5].getText().toString().trim().replaceAll("&nbsp;", "").replaceAll(",", "\\.");
						slT = sl.split(" ");
						if (slT.length == 4) {
							String slFiat = "";
							if (slT[2].trim().length() > 0) {
								slFiat = slT[2].trim();
								cv.put("val", slFiat);
							}
							
							if(slFiat==null) slFiat = "";
							
							String slPrice = slT[3].trim();
							cv.put("lpg_v", slPrice);
							if(slPrice==null) slPrice = "";
							
							if(slFiat.length()>0 && slPrice.length()>0 && jo!=null){
								try {cv.put("lpg_e", String.format(Locale.US, "%.3f", MiscUtils.toFloat(slPrice)/MiscUtils.toFloat(jo.optString(slFiat))*EUR_RATE));
								} catch (Exception e) {
									cv.put("lpg_e", slT[1].trim());
								}
							}else cv.put("lpg_e", slT[1].trim());
						} else if(slT.length == 2){
							cv.put("lpg_e", slT[1].trim());
						}else cv.put("lpg_e", "0");
						
						// The eighth cell holds the LPG status, and the text "none" is stored as
						// "0".
						sl = nodesT[7].getText().toString().trim();
						if (sl == null) sl = "";
						if(sl!=null && sl.equalsIgnoreCase("none")) sl="0";
						cv.put("lpg_stat", sl);
						
						ctx.getContentResolver().insert(DBContract.CONTENT_URI_PRICES, cv);
						
						ok = true;
					}
				}
			}
			
			if (ok) {
				// The comparison period comes from the pref_compare setting. The earlier date is
				// first computed with the last argument 0; if that updates no row, it is computed
				// again with 3.
				String com = sharedPrefs.getString("pref_compare", ctx.getString(R.string.pref_compare_default));
				if (!updatePriceChange(ctx, DateUtils.getDateStrFromTemplMonth("yyyy-MM-dd", null, null, com, 0), strdate, SL))
					updatePriceChange(ctx, DateUtils.getDateStrFromTemplMonth("yyyy-MM-dd", null, null, com, 3), strdate, SL);
			}
			return ok;
		} catch (Exception e) {
			Log.e(TAG, LogUtils.getErr(e));
		}
		return ok;
	}

	/**
	 * Fills pet_c, dyz_c and lpg_c on the rows of pricedate with euro prices read from the page of
	 * the earlier date strdate, converted with strdate's rates. Unlike updateFromFile, it leaves
	 * the CURRENCIES rates unchanged. Returns true if any update was issued.
	 */
	public boolean updatePriceChange(Context ctx, String strdate, String pricedate, String[] SL){
		RATES_DATE=strdate;
		boolean ok = false;
		try {
			String strurl ="";
			// The date with its dashes removed is read as a yyyyMMdd integer, so numeric order
			// matches date order.
			if (MiscUtils.toInt(strdate.replaceAll("-","")) > 20150617) // rates for dates up to 2015-06-17 are in a different folder
				strurl = URL_FALKO + "cr" + strdate.substring(0, 4) + "/" + strdate + ".htm";
			else strurl = URL_FALKO + "c" + strdate.substring(0, 4) + "/" + strdate + ".htm";
			AQuery aq = new AQuery(ctx);

			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
				public void callback(String url, JSONObject json, AjaxStatus status) {
					
					if (json != null) {
						try {
							jo = (JSONObject) json.get("rates");
							// Older responses can nest their rates under the date. When utctime is
							// absent or empty, jo is replaced by the object keyed by RATES_DATE.
							if (MiscUtils.toInt(RATES_DATE.replaceAll("-","")) <= 20150617){
								String sJO = json.optString("utctime");
								if(sJO==null) sJO="";
								if(sJO.length()==0) jo=jo.getJSONObject(RATES_DATE);
							}
							EUR_RATE = MiscUtils.toFloat(jo.optString("EUR"));
							// Unlike the inline check in updateFromFile, a zero EUR value becomes
							// 1 here, so the conversions below never divide by it.
							if(EUR_RATE==0) EUR_RATE=1;
						} catch (Exception e) {
							jo = null;
							EUR_RATE = 1;
						}
					} else {
						// ajax error
						jo = null;
						EUR_RATE = 1;
					}
				}

			};
			aq.ajax(strurl, JSONObject.class, cb); 
			cb.block();
			
			// This is the price page of the comparison date, not of pricedate.
			strurl = URL_FALKO +strdate.substring(0, 4)+"/"+strdate+".htm";
			final TagNode rootNode = htmlHelper.Update(strurl);
			if (rootNode != null) {
				final TagNode nodes[] = rootNode.getElementsByName("tr", true);
				for (int i = 0; i < nodes.length; i++) {
					final TagNode nodesT[] = nodes[i].getElementsByName("td", true);
					if(nodesT.length==10 && !nodesT[0].getText().toString().equalsIgnoreCase("Nr.")){
						if(MiscUtils.checkInSL(nodesT[2].getText().toString().trim(), SL)){
							ContentValues cv = new ContentValues();
							String country = nodesT[2].getText().toString().trim();
							// Uses the same four-token or two-token rules as updateFromFile, but
							// only the euro result is kept; the "val" and *_v columns are not
							// touched.
							String sl = nodesT[3].getText().toString().trim().replaceAll("&nbsp;","").replaceAll(",", "\\.");
							String[] slT = sl.split(" ");
							if (slT.length == 4) {
								String slFiat = "";
								if (slT[2].trim().length() > 0) slFiat = slT[2].trim();
								
								if(slFiat==null) slFiat = "";
								
								String slPrice = slT[3].trim();
								if(slPrice==null) slPrice = "";
								
								if(slFiat.length()>0 && slPrice.length()>0 && jo!=null){
									try {cv.put("pet_c", String.format(Locale.US, "%.3f", MiscUtils.toFloat(slPrice)/MiscUtils.toFloat(jo.optString(slFiat))*EUR_RATE));
									} catch (Exception e) {
										cv.put("pet_c", slT[1].trim());
									}
								}else cv.put("pet_c", slT[1].trim());
								
							} else if(slT.length == 2){
								cv.put("pet_c", slT[1].trim());
							}else cv.put("pet_c", "0");
							
							sl = nodesT[4].getText().toString().trim().replaceAll("&nbsp;", "").replaceAll(",", "\\.");
							slT = sl.split(" ");
							if (slT.length == 4) {
								String slFiat = "";
								if (slT[2].trim().length() > 0) {
									slFiat = slT[2].trim();
								}
								
								if(slFiat==null) slFiat = "";
								
								String slPrice = slT[3].trim();
								if(slPrice==null) slPrice = "";
								
								if(slFiat.length()>0 && slPrice.length()>0  && jo!=null){
									try {cv.put("dyz_c", String.format(Locale.US, "%.3f", MiscUtils.toFloat(slPrice)/MiscUtils.toFloat(jo.optString(slFiat))*EUR_RATE));
									} catch (Exception e) {
										cv.put("dyz_c", slT[1].trim());
									}
								}else cv.put("dyz_c", slT[1].trim());
							} else if(slT.length == 2){
								cv.put("dyz_c", slT[1].trim());
							} else cv.put("dyz_c", "0");
							
							sl = nodesT[5].getText().toString().trim().replaceAll("&nbsp;", "").replaceAll(",", "\\.");
							slT = sl.split(" ");
							if (slT.length == 4) {
								String slFiat = "";
								if (slT[2].trim().length() > 0) {
									slFiat = slT[2].trim();
								}
								
								if(slFiat==null) slFiat = "";
								
								String slPrice = slT[3].trim();
								if(slPrice==null) slPrice = "";
								
								if (slFiat.length() > 0 && slPrice.length() > 0 && jo != null) {
									try {
										cv.put("lpg_c", String.format(Locale.US, "%.3f", MiscUtils.toFloat(slPrice)/ MiscUtils.toFloat(jo.optString(slFiat))*EUR_RATE));
									} catch (Exception e) {
										cv.put("lpg_c", slT[1].trim());
									}
								}else cv.put("lpg_c", slT[1].trim());
							} else if(slT.length == 2){
								cv.put("lpg_c", slT[1].trim());
							}else cv.put("lpg_c", "0");
							// Matches rows on pricedate and country, so a country missing on
							// pricedate gets no comparison values.
							ctx.getContentResolver().update(DBContract.CONTENT_URI_PRICES, cv, "date=? and country=?", new String[] {pricedate, country });
							ok = true;
						}
					}
				}
			}

		} catch (Exception e) {
			Log.e(TAG, LogUtils.getErr(e));
		}
		
		return ok;
	}

	/**
	 * Rebuilds COUNTRIES from SL, skipping Kosovo. Ids are list positions, so they stay contiguous
	 * after the skip. The "my" flag comes from the key "my_" plus the lowercased name with spaces
	 * turned into underscores, so "New Land" reads "my_new_land".
	 */
	void fillCountries(String[] SL, SharedPreferences sharedPrefs){
		COUNTRIES.clear();
		if(SL == null || COUNTRIES==null) return;
		for(int i=0; i<SL.length; i++){
			if(!SL[i].equalsIgnoreCase("Kosovo")){
				DataStructs.AItem item = new DataStructs.AItem();
                item.setId(COUNTRIES.size());
                item.setName(SL[i]);
                item.setMy(sharedPrefs.getBoolean("my_"+SL[i].toLowerCase().replaceAll(" ", "_"), false));
                COUNTRIES.add(item);
			}
		}
	}

	/**
	 * Returns the positions "0" to "n-1" as strings. An empty list yields {"0"}, so the array
	 * always has at least one entry.
	 */
	public String[] getCountriesIds(){
		List<DataStructs.AItem> list = COUNTRIES;
		String[] MItemIds = list.size() > 0 ? new String[list.size()] : new String[]{"0"};
		for (int i = 0; i < list.size(); i++) {
			MItemIds[i] = String.valueOf(i);
		}
		return MItemIds;
	}

	/**
	 * Unlike the other id getters, this returns null, not {"0"}, when APRICES is empty.
	 */
	public String[] getAPricesIds(){
		String[] MItemIds = null;
		List<DataStructs.APItem> list = APRICES;
		if(list.size() > 0) {
			MItemIds = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				MItemIds[i] = String.valueOf(i);
			}
		}
		return MItemIds;
	}
	
	public void sortAct(int type){
		if(type==0){ // by name + town Pet E
			Collections.sort(APRICES, new Comparator<DataStructs.APItem>() {
		        @Override
		        public int compare(DataStructs.APItem item1, DataStructs.APItem item2) {
		        	// Type 0 orders by name, then by town, both ignoring case, then by ascending
		        	// euro price.
		        	if(!item1.getName().equalsIgnoreCase(item2.getName())) return item1.getName().compareToIgnoreCase(item2.getName());
		        	if(!item1.getTown().equalsIgnoreCase(item2.getTown())) return item1.getTown().compareToIgnoreCase(item2.getTown());
		            if(MiscUtils.toDouble(item1.getPriceE()) > MiscUtils.toDouble(item2.getPriceE())) return 1;
		            else if(MiscUtils.toDouble(item1.getPriceE()) < MiscUtils.toDouble(item2.getPriceE())) return -1;
		        	return 0;
		        }
		    });
		}else if(type==1){ // price pet E
			Collections.sort(APRICES, new Comparator<DataStructs.APItem>() {
		        @Override
		        public int compare(DataStructs.APItem item1, DataStructs.APItem item2) {
		            if(MiscUtils.toDouble(item1.getPriceE()) > MiscUtils.toDouble(item2.getPriceE())) return 1;
		            else if(MiscUtils.toDouble(item1.getPriceE()) < MiscUtils.toDouble(item2.getPriceE())) return -1;
		        	return 0;
		        }
		    });
		
		}else if(type==2){ // price pet E desc
			Collections.sort(APRICES, new Comparator<DataStructs.APItem>() {
		        @Override
		        public int compare(DataStructs.APItem item1, DataStructs.APItem item2) {
		            if(MiscUtils.toDouble(item1.getPriceE()) > MiscUtils.toDouble(item2.getPriceE())) return -1;
		            else if(MiscUtils.toDouble(item1.getPriceE()) < MiscUtils.toDouble(item2.getPriceE())) return 1;
		        	return 0;
		        }
		    });
		
		}else if(type==3){ // day + price pet E
			Collections.sort(APRICES, new Comparator<DataStructs.APItem>() {
		        @Override
		        public int compare(DataStructs.APItem item1, DataStructs.APItem item2) {
		            // Type 3 orders by day first, then by ascending euro price.
		            if(item1.getDay() > item2.getDay()) return 1;
		            else if(item1.getDay() < item2.getDay()) return -1;
		            if(MiscUtils.toDouble(item1.getPriceE()) > MiscUtils.toDouble(item2.getPriceE())) return 1;
		            else if(MiscUtils.toDouble(item1.getPriceE()) < MiscUtils.toDouble(item2.getPriceE())) return -1;
		            return 0;
		        }
		    });
		
		}else if(type==4){ // town
			Collections.sort(APRICES, new Comparator<DataStructs.APItem>() {
		        @Override
		        public int compare(DataStructs.APItem item1, DataStructs.APItem item2) {
		        	// Type 4 orders by town ignoring case, then by ascending euro price.
		        	if(!item1.getTown().equalsIgnoreCase(item2.getTown())) return item1.getTown().compareToIgnoreCase(item2.getTown());
		            if(MiscUtils.toDouble(item1.getPriceE()) > MiscUtils.toDouble(item2.getPriceE())) return 1;
		            else if(MiscUtils.toDouble(item1.getPriceE()) < MiscUtils.toDouble(item2.getPriceE())) return -1;
		        	return 0;
		        }
		    });
		
		}
	}
	
	public String getMyCountries(){ // quoted, comma-separated names of the user's countries
		String co ="";
		List<DataStructs.AItem> countries = COUNTRIES;
		for(int i=0; i < countries.size(); i++ ) {
			if(countries.get(i).getMy()){
				// The separator is added only before the second and later names, giving "'A',
				// 'B'". The result is empty when no country is marked.
				if(co.length()>0) co+=", ";
				co+="'"+countries.get(i).getName()+"'";
			}
		}
		return co;
	}
	
	/**
	 * CUR runs parallel to SL, and each entry holds "code;long name". Entries whose long name is
	 * "-", and Kosovo, are skipped. Ids are assigned in insertion order before sortCurr runs, so
	 * after sorting an id no longer equals the item's position.
	 */
	void fillCurrencies(String[] SL, String[] CUR, SharedPreferences sharedPrefs){
		CURRENCIES.clear();
		if(SL == null || CURRENCIES==null) return;
		for(int i=0; i<SL.length; i++){
			// Each entry must contain a ';', or index 1 of the split throws.
			if(!CUR[i].split(";")[1].equalsIgnoreCase("-") && !SL[i].equalsIgnoreCase("Kosovo")){
				DataStructs.CItem item = new DataStructs.CItem();
                item.setId(CURRENCIES.size());
                item.setName(SL[i]);
                item.setMy(sharedPrefs.getBoolean("my_cur_"+SL[i].toLowerCase().replaceAll(" ", "_"), false));
                item.setCur(CUR[i].split(";")[0]);
                item.setCurLong(CUR[i].split(";")[1]);
                CURRENCIES.add(item);
			}
		}
		sortCurr();
	}
	
	/**
	 * Orders the user's marked currencies first, then by long name ignoring case.
	 */
	public void sortCurr(){
		Collections.sort(CURRENCIES, new Comparator<DataStructs.CItem>() {
	        @Override
	        public int compare(DataStructs.CItem item1, DataStructs.CItem item2) {
	        	if (!item1.getMy() && item2.getMy()) return 1;
	        	if (item1.getMy() && !item2.getMy()) return -1;
	        	return item1.getCurLong().compareToIgnoreCase(item2.getCurLong());
	        }
	    });
	}

	public String[] getCurrenciesIds(){
		List<DataStructs.CItem> list = CURRENCIES;
		String[] MItemIds = list.size() > 0 ? new String[list.size()] : new String[]{"0"};
		for (int i = 0; i < list.size(); i++) {
			MItemIds[i] = String.valueOf(i);
		}
		return MItemIds;
	}
	
	/**
	 * Returns a new item for the first case-insensitive match in SL, with its currency set to the
	 * whole CUR entry at that index. Returns null when no name matches.
	 */
	public DataStructs.CItem getCurrencyByCountry(String country, String[] SL, String[] CUR){
		DataStructs.CItem cur = null;
		for(int i=0; i<SL.length; i++){
			if(SL[i].equalsIgnoreCase(country)) 
			{
				cur=new DataStructs.CItem();
				cur.setCur(CUR[i]);
				break;
			}
		}
		return cur;
	}

	/**
	 * Returns the per-euro rate set by updateFromFile for the first matching code, or 0 when the
	 * code is not in CURRENCIES or its rates have not arrived.
	 */
	public float getRateByCurrency(String curr){
		float rate = 0;
		for (int i = 0; i < CURRENCIES.size(); i++){
            if (CURRENCIES.get(i).getCur().equalsIgnoreCase(curr)) {
            	rate=CURRENCIES.get(i).getRate();
                break;
            }
        }
		return rate;
	}
	
	/**
	 * Every type, including 1, returns the same PRICE_ALL list object, not a copy.
	 */
	public List<DataStructs.PItem> getPriceList(int type){
		List<DataStructs.PItem> list;
		switch (type){
			case 1:{
				list = PRICE_ALL;
				break;
			}
			default:{
				list = PRICE_ALL;
				break;
			}
		}
		return list;
	}
	
	public String[] getPriceIds(int type){
		List<DataStructs.PItem> list;
		switch (type){
			case 1:{
				list = PRICE_ALL;
				break;
			}
			default:{
				list = PRICE_ALL;
				break;
			}
		}
		// Like getCountriesIds, an empty list yields {"0"} rather than an empty array.
		String[] MItemIds = list.size() > 0 ? new String[list.size()] : new String[]{"0"};
		for (int i = 0; i < list.size(); i++) {
			MItemIds[i] = String.valueOf(i);
		}
		return MItemIds;
	}
}
