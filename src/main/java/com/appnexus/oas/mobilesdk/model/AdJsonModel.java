/*
 * Holds one ad's attributes as a set of Strings with getters and setters. Every field, including
 * sizes and price values, is text and starts null, and nothing is validated or converted, so
 * callers parse and null-check each value.
 */
package com.appnexus.oas.mobilesdk.model;

public class AdJsonModel {

	/**
	 * Field names start with a capital letter while accessors follow bean naming, so tools
	 * matching fields by name see Pos, but tools reading accessors see pos.
	 */
	private String Pos;
	private String ImpUrl;
	private String ClkUrl;
	private String H;
	private String W;
	private String AdType;
	private String FileUrl;
	private String Text;
	private String Alt;
	private String ExtraHT;
	private String ExtraTx;
	private String AccCampId;
	private String TargW;
	private String IO;
	private String CreId;
	private String AdvId;
	private String CPM;
	private String CPC;
	private String CPA;
	private String eCPM;
	private String BTSeg;
	private String Ref;
	private String CampKey;
	private String ExclCamp;
	

	public String getPos() {
		return Pos;
	}

	/**
	 * Each setter's parameter differs in case from its field, so the bare field name on the left
	 * assigns the field.
	 */
	public void setPos(String pos) {
		Pos = pos;
	}

	public String getImpUrl() {
		return ImpUrl;
	}

	public void setImpUrl(String impUrl) {
		ImpUrl = impUrl;
	}

	public String getClkUrl() {
		return ClkUrl;
	}

	public void setClkUrl(String clkUrl) {
		ClkUrl = clkUrl;
	}

	public String getH() {
		return H;
	}

	public void setH(String h) {
		H = h;
	}

	public String getW() {
		return W;
	}

	public void setW(String w) {
		W = w;
	}

	public String getAdType() {
		return AdType;
	}

	public void setAdType(String adType) {
		AdType = adType;
	}

	public String getFileUrl() {
		return FileUrl;
	}

	public void setFileUrl(String fileUrl) {
		FileUrl = fileUrl;
	}

	public String getText() {
		return Text;
	}

	public void setText(String text) {
		Text = text;
	}

	public String getAlt() {
		return Alt;
	}

	public void setAlt(String alt) {
		Alt = alt;
	}

	public String getExtraHT() {
		return ExtraHT;
	}

	public void setExtraHT(String extraHT) {
		ExtraHT = extraHT;
	}

	public String getExtraTx() {
		return ExtraTx;
	}

	public void setExtraTx(String extraTx) {
		ExtraTx = extraTx;
	}

	public String getTargW() {
		return TargW;
	}

	public void setTargW(String targW) {
		TargW= targW;
	}

	public String getAccCampId() {
		return AccCampId;
	}

	public void setAccCampId(String accCampId) {
		AccCampId = accCampId;
	}

	public String getIO() {
		return IO;
	}

	public void setIO(String iO) {
		IO = iO;
	}

	public String getCreId() {
		return CreId;
	}

	public void setCreId(String creId) {
		CreId = creId;
	}

	public String getAdvId() {
		return AdvId;
	}

	public void setAdvId(String advId) {
		AdvId = advId;
	}

	/**
	 * CPM, CPC, CPA and eCPM are Strings; an empty or non-numeric value passes through unchanged
	 * to whoever converts it.
	 */
	public String getCPM() {
		return CPM;
	}

	public void setCPM(String cPM) {
		CPM = cPM;
	}

	public String getCPC() {
		return CPC;
	}

	public void setCPC(String cPC) {
		CPC = cPC;
	}

	public String getCPA() {
		return CPA;
	}

	public void setCPA(String cPA) {
		CPA = cPA;
	}

	public String geteCPM() {
		return eCPM;
	}

	public void seteCPM(String eCPM) {
		// The parameter has exactly the field's name, so this is required; without it the
		// assignment would only rewrite the parameter.
		this.eCPM = eCPM;
	}

	public String getBTSeg() {
		return BTSeg;
	}

	public void setBTSeg(String bTSeg) {
		BTSeg = bTSeg;
	}

	public String getRef() {
		return Ref;
	}

	public void setRef(String ref) {
		Ref = ref;
	}

	public String getCampKey() {
		return CampKey;
	}

	public void setCampKey(String campKey) {
		CampKey = campKey;
	}

	public String getExclCamp() {
		return ExclCamp;
	}

	public void setExclCamp(String exclCamp) {
		ExclCamp = exclCamp;
	}

}
