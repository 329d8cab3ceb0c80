/*
 * Turns an ad server's JSON reply into a list of AdJsonModel objects, one for each element of the
 * root object's "Ad" array. The raw stream is first read into one string. parse is the entry
 * point, and it wraps the list in a map under the key "response" only for request type 3. The
 * shared instance from getInstance keeps no per-call data, so calls do not affect one another.
 */
package com.appnexus.oas.mobilesdk.adcontroller.responseparser;

import com.appnexus.oas.mobilesdk.model.AdJsonModel;
import com.appnexus.oas.mobilesdk.utilities.XLogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XJSONResponseParser {

	private static XJSONResponseParser _instance;
	private String TAG=getClass().getSimpleName();

	public static XJSONResponseParser getInstance(){
		if(_instance == null){
			_instance = new XJSONResponseParser();
		}
		return _instance;
	}

	/**
	 * Parses the response and creates an object as defined.
	 * 
	 *  
	 * @param is
	 * @param requestType
	 * @throws {@link IOException}
	 * @throws JSONException 
	 */
	public HashMap<String, Object> parse(InputStream is, int requestType) throws IOException, JSONException{
		HashMap<String, Object> response = new HashMap<String, Object>();
		// Only type 3 fills the map; any other type returns it empty, so a caller reading
		// "response" gets null.
		switch (requestType) {
		case 3:
			response.put("response", parseResponseData(is));
			break;
		default:
			break;
		}
		return response;
	}
	public ArrayList<AdJsonModel> parseResponseData(InputStream is) throws IOException, JSONException{
		AdJsonModel adModel;
		ArrayList<AdJsonModel> adJsonArray = new ArrayList<AdJsonModel>();
		JSONObject jsonObj = new JSONObject(getStringFromInputStream(is));
		// getJSONArray throws JSONException when "Ad" is absent or not an array, so a reply with
		// no ads must still carry an empty array to produce an empty list.
		JSONArray jsonAds = jsonObj.getJSONArray("Ad");
		for (int i = 0; i < jsonAds.length(); i++) {
			JSONObject jsonObject = jsonAds.getJSONObject(i);
			// A missing key leaves its default here: H and W become "0", and every other field
			// stays null.
			String  fileUrl=null,ImpUrl=null,Pos=null,ClkUrl=null,H="0",W="0",AdType=null,Text=null;
			if (jsonObject.has("FileUrl"))
				fileUrl = jsonObject.getString("FileUrl");
			if (jsonObject.has("Pos"))
				Pos = jsonObject.getString("Pos");
			if(jsonObject.has("ImpUrl"))
				ImpUrl = jsonObject.getString("ImpUrl");
			if(jsonObject.has("ClkUrl"))
				ClkUrl = jsonObject.getString("ClkUrl");
			if(jsonObject.has("H"))
				H = jsonObject.getString("H");
			if(jsonObject.has("W"))
				W = jsonObject.getString("W");
			if(jsonObject.has("AdType"))
				AdType = jsonObject.getString("AdType");
			if(jsonObject.has("Text"))
			{
				Text=jsonObject.getString("Text");
			}
			
			adModel = new AdJsonModel();
			adModel.setFileUrl(fileUrl);
			adModel.setImpUrl(ImpUrl);
			adModel.setClkUrl(ClkUrl);
			adModel.setH(H);
			adModel.setW(W);
			adModel.setAdType(AdType);
			adModel.setText(Text);
			adModel.setPos(Pos);
			adJsonArray.add(adModel);
			XLogUtil.d(TAG,"RESPONSE  ::  "+fileUrl);
		}

		return adJsonArray;
	}

	/**
	 * Method to convert InputStream to String
	 * @param is
	 * @return String
	 */
	public static String getStringFromInputStream(InputStream is) {

		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		String line;
		try {
			br = new BufferedReader(new InputStreamReader(is));
			// readLine drops line terminators, so the lines are joined with no separator between
			// them.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {

				}
			}
		}

		// A read error stops the loop, and the text gathered up to that point is returned.
		return sb.toString();
	}
}
