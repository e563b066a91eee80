package com.sydevan.com.mmcextension.rilreader.RadioLog;

import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioEventRILD extends RadioEvent {

	public static final int SIGNAL_STRENGTH  = 0; 
	public static final int SVC_PRO_KEYCODE  = 0; 
	public static final int SVC_END  = 1; 
	public static final int SVC_DISPLAY_SCREEN  = 2; 
	public static final int LAST_EXPRESSION  = 2; 
	
	public static final int SEX_RRC_STATE = 0; 
	public static final int SEX_BAND = 1;
	public static final int SEX_FREQ = 2;
	public static final int SEX_PSC = 3;
	public static final int SEX_PCI = 4;
	public static final int SEX_RSCP = 5;
	public static final int SEX_ARFCN = 6;
	public static final int SEX_SNR = 7;
	public static final int SEX_CELLID = 8;
	public static final int SEX_RSRP = 9;
	public static final int SEX_RSRQ = 10;
	public static final int SEX_ECIO = 11;
	public static final int SEX_RXCHAN = 12;
	public static final int SEX_TXCHAN = 13;
	public static final int SEX_BCCH = 14;
	
	public static final int LAST_SVC_EXPRESSION  = 14; 
	
	public static final int NEX_PSC = 0; 
	public static final int NEX_RSCP = 1; 
	public static final int NEX_TYPE = 2; 
	public static final int NEX_GSM_CID = 3; 
	public static final int NEX_GSM_SIG = 4; 
	public static final int NEX_ASET_PSC = 5; 
	public static final int NEX_ASET_RSCP = 6; 	
	public static final int NEX_ASET_TYPE = 7; 
	public static final int NEX_ASET_ECIO = 8; 
	public static final int NEX_GSM_ARFCN = 9; 
	public static final int NEX_GSM_RXLEV = 10; 
	public static final int LAST_NBR_EXPRESSION  = 10; 
	
	
	/**
	 * sizes must stay LAST_EXPRESSION + 1, LAST_SVC_EXPRESSION + 1 and LAST_NBR_EXPRESSION + 1,
	 * and fillStrings must fill every slot before pullKeyValues loops over them.
	 */
	protected static LogExpr [] exprs = new LogExpr[3];
	protected static SvcExpr [] sexprs = new SvcExpr[15];
	protected static SvcExpr [] nexprs = new SvcExpr[11];

	public static void fillStrings() {	
		exprs[SVC_PRO_KEYCODE] = new LogExpr("SVC_PRO_KEYCODE", "Key Code", 91, 93, true);
		exprs[SVC_END] = new LogExpr("SVC_END", "Service End", 91, 93, true);
		exprs[SVC_DISPLAY_SCREEN] = new LogExpr("SVC_DISPLAY_SCREEN", "Service Mode", 91, 93, true);
		
		//note that multiple matches can be found here, better keep these strings as unique as possible.
		sexprs[SEX_RRC_STATE] = new SvcExpr("RRC STATE", "rrc", "(RRC[\\s]*|RRC STATE[\\s]*):\\s*([A-Z]*)", 2, true);
		sexprs[SEX_FREQ] = new SvcExpr("FREQUENCY", "freq", "(GSM|CDMA|WCDMA|LTE)([0-9]{3,4})", 2, true);
		sexprs[SEX_BAND] = new SvcExpr("BAND", "band", "BAND[\\s:]*([0-9]{1,2})", 1, true);
        sexprs[SEX_PSC] = new SvcExpr("PSC", "psc", "PSC[\\s:]*([0-9]{1,3})", 1, true);
        
        sexprs[SEX_PCI] = new SvcExpr("PCI", "pci", "PCI[\\s:]*([0-9]{1,3})", 1, true);
        
        sexprs[SEX_RSCP] = new SvcExpr("RSCP", "rscp", "RSCP[\\s:]*(-[0-9]{2,3})", 1, true);
        sexprs[SEX_SNR] = new SvcExpr("SNR", "snr", "SNR[\\s:]*(-*[0-9.]{1,5})", 1, true);
        
        sexprs[SEX_RSRP] = new SvcExpr("RSRP", "rsrp", "RSRP[\\s:]*(-[0-9]{2,3})", 1, true);
        sexprs[SEX_RSRQ] = new SvcExpr("RSRQ", "rsrq", "RSRQ[\\s:]*(-[0-9]{1,3})", 1, true);
        
        //cellid - reported as pci when the screen is an LTE screen
        sexprs[SEX_CELLID] = new SvcExpr("CELLID", "cellid", "CELLID[\\s:]*([0-9]{2,5})", 1, true);
        
        sexprs[SEX_ECIO] = new SvcExpr("ECIO", "ecio", "ECIO[\\s:]*(-[0-9]{1,2})", 1, true);
        
        // ARFCN, RXCHAN and BCCH all store under "channel"; the loop runs in index order, so the
        // last of them that matches sets the value.
        sexprs[SEX_ARFCN] = new SvcExpr("ARFCN", "channel", "EARFCN_DL[\\s:]*([0-9]{2,5})", 1, true);
        
        //rx and tx channel numbers
        sexprs[SEX_RXCHAN] = new SvcExpr("RXCHAN", "channel", "(RX|DL)[\\s:]*([0-9]{2,5})", 2, true);
        sexprs[SEX_TXCHAN] = new SvcExpr("TXCHAN", "tx", "(TX|UL)[\\s:]*([0-9]{2,5})", 2, true);
        sexprs[SEX_BCCH] = new SvcExpr("BCCH", "channel", "(BCCH[\\s:]*|BCCHFRQ[\\s:]*)([0-9]{2,5})", 2, true);
        
        
        nexprs[NEX_PSC] = new SvcExpr("PSC", "psc", "PSC[\\s:]*([0-9]{1,3})", 1, true);
        nexprs[NEX_RSCP] = new SvcExpr("RSCP", "rscp", "RSCP[\\s:]*(-*[0-9]{1,3})", 1, true);
        nexprs[NEX_TYPE] = new SvcExpr("TYPE", "type", "TYPE[\\s:]*([0-9]+)", 1, true);
        
        nexprs[NEX_GSM_CID] = new SvcExpr("GSMCID", "gsmcid", "GSM ([0-9]{1,5})", 1, true);
        nexprs[NEX_GSM_SIG] = new SvcExpr("GSMSIG", "gsmsig", "GSM [0-9]{1,5}, (-[0-9]{2,3})", 1, true);
        // stored as "psc", so on a line where it matches it overwrites any PSC or ASET PSC value
        // found earlier on that line.
        nexprs[NEX_GSM_ARFCN] = new SvcExpr("GSM_ARFCN", "psc", "ARFCN_NUM[\\s;]+([0-9]{2,5})", 1, true);
        nexprs[NEX_GSM_RXLEV] = new SvcExpr("GSM_RXLEV", "rxlev", "RXLEV[\\s:]+([0-9]{1,2})", 1, true);
        
        nexprs[NEX_ASET_TYPE] = new SvcExpr("TYPE", "type", "(ASET|\\bSYCH\\b)", 1, true);
        // e.g. "ASET: 3 123 -85 -7" gives psc 123, rscp -85 and ecio -7 from this and the next two
        // expressions.
        nexprs[NEX_ASET_PSC] = new SvcExpr("PSC", "psc", "(ASET|\\bSYCH\\b): [0-9]+ ([0-9]{1,3})", 2, true);
        nexprs[NEX_ASET_RSCP] = new SvcExpr("RSCP", "rscp", "(ASET|\\bSYCH\\b): [0-9]+ [0-9]+ (-*[0-9]{2,3})", 2, true);
        nexprs[NEX_ASET_ECIO] = new SvcExpr("ECIO", "ecio", "(ASET|\\bSYCH\\b): [0-9]+ [0-9]+ -*[0-9]+ (-*[0-9]{1,2})", 2, true);
        
	}
	
	protected RadioEventRILD(String mline, int fn, int pos)
	{
		super(mline);

		// label and values keep whatever RadioEvent(String) set.
		if (mline == null)
			return;	

		try {
			LogExpr e = exprs[fn];
			label = e.label;
			values = e.pullValues(mline, pos);
			
			// for these three expressions values is a space separated hex dump.
			if (fn == SVC_DISPLAY_SCREEN || fn == SVC_PRO_KEYCODE || fn == SVC_END) {
				//decode the hex dump into text
				byte[] bvals = hexStringToByteArray(values);
				
				// decodes with the platform default charset.
				values = new String(bvals);
				
				if (fn == SVC_DISPLAY_SCREEN) {
					servicemode = new JSONObject();
					// pullKeyValues can itself set servicemode to null for menu screens.
					screenName = pullKeyValues(values, servicemode);
					// under 30 trimmed chars drops both; 30 to 79 chars keeps the fields but drops
					// the name.
					if (values.trim().length() < 30) {
						//clear the object if there is nothing interesting
						servicemode = null;
						screenName = null;
					} else if (values.length() >= 30 && values.length() < 80) {
						//still a bit short so just clear the screen name
						screenName = null;
					}
				}
			}

		} catch (NumberFormatException x)
		{
			label = null;
			values = null;
		} catch (Exception ex)
		{
			label = null;
			values = null;
		}
	}

	public static RadioEventRILD createRadioEvent(String mline) 
	{
		// returns on the first enabled expression found, in index order.
		for (int i = 0, mpos = 0; i <= LAST_EXPRESSION; i++) {
			if (exprs[i].enabled  && mpos < 3) {
				mpos = contains(mline, exprs[i].find);
				if (mpos >= 0)
					return new RadioEventRILD(mline, i, mpos);
			}
		}
		return  null;
	}

    public static byte[] hexStringToByteArray(String s) {
    	int prev = 0;
    	boolean keeping = true;
    	int lastSequence = 0;
    	
    	//decodes a space separated hex dump; a 0x00 after text stops output until the next
    	//expected sequence byte, and control bytes below 0x14 are dropped or turned into line breaks
        int len = s.length();
        int count = 0;
        // one byte per "XX " pair; the last pair has no trailing space
        byte[] kept = new byte[(len + 1) / 3];
        
        int i = 0;
        // a leading space shifts the pairs so each starts at i, i+3 and so on; empty input throws
        // here and the constructor's catch clears label and values.
        if (s.charAt(0) == ' ')
        	i = 1;

        for (; i < len; i+=3) {
        	// e.g. "4A" gives (4 << 4) + 10 = 0x4A.
        	int b = (Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16);
        	
        	// a 0x00 right after a text byte suspends output.
        	if (prev >= 0x14 && b == 0x00)
        		keeping = false;
        	
        	if (b < 0x14) {
        		// output resumes only on the next sequence byte: 0x01 first, then 0x02, and so on.
        		if (!keeping && b == lastSequence + 1) {
        			//this will be corrected format so we can continue
        			lastSequence = lastSequence + 1;
        			keeping = true;
        		}
        		
        		// prev is not updated on a skip, so a run of control bytes yields at most one line
        		// break.
        		if (prev <= 0x14 || !keeping)
        			continue;
        		//replace the control byte after text with a line break
        		b = 0x0A;
        	}
        	
        	if (keeping) {
    			//continue building our new array
	        	kept[count++] = (byte) b;
    		}

        	prev = b;
        }
        
        // trims to the bytes actually kept.
        byte[] data = new byte[count];

        for (i = 0; i < count; i++) {
        	data[i] = kept[i];
        }

        return data;
    }

    /**
     * Java bytes 0x80 to 0xFF are negative, so here they take the control-byte branch.
     */
    public static byte[] hexToByteArray(byte[] hexbytes) {
    	int prev = 0;
    	boolean keeping = true;
    	int lastSequence = 0;
    	
    	//same filtering as hexStringToByteArray, applied to raw bytes
        int len = hexbytes.length;
        int count = 0;
        byte[] kept = new byte[len];
        
        int i = 0;
        for (; i < len; i++) {
        	byte b = hexbytes[i];
        	
        	if (prev >= 0x14 && b == 0x00)
        		keeping = false;
        	
        	if (b < 0x14) {
        		if (!keeping && b == lastSequence + 1) {
        			//this will be corrected format so we can continue
        			lastSequence = lastSequence + 1;
        			keeping = true;
        		}
        		
        		if (prev <= 0x14 || !keeping)
        			continue;
        		//replace the control byte after text with a line break
        		b = 0x0A;
        	}
        	
        	if (keeping) {
    			//continue building our new array
	        	kept[count++] = b;
    		}

        	prev = b;
        }
        
        byte[] data = new byte[count];

        for (i = 0; i < count; i++) {
        	data[i] = kept[i];
        }

        return data;
    }
    
    /**
     * only the low 8 bits of the char are used; e.g. 'A' (0x41) gives "41".
     */
    public static String charToHexPair(char b) {
    	byte bt = (byte) b;
    	String hexpair = "";
    	//change the high nibble into a hex char
		int c = (bt >> 4) & 15;
		if (c >= 10)
			hexpair += (char) ('a' + c - 10);
		else 
			hexpair += (char) ('0' + c);
	        
		//change the low nibble into a hex char
		c = bt & 15;
		if (c >= 10)
			hexpair += (char) ('a' + c - 10);
		else 
			hexpair += (char) ('0' + c);		

		return hexpair;
    }
    
	/**
	 * returns the screen name and fills mservicemode; on any exception clears label and
	 * this.values and returns null.
	 */
	public String pullKeyValues(String values, JSONObject mservicemode)
	{
		int exprIndex;
		int lineIndex;
		String[] neighbours;
		
		// branches are tested in order and the first match wins, so a screen with both MAIN MENU
		// and DEBUG SCREEN is "MAIN MENU".
		String upperValues = values.toUpperCase();
		
		//check if it is on main menu
		try {
			if (upperValues.contains("MAIN MENU") && upperValues.contains("DEBUG SCREEN")) {
				//no point in taking in a notification like this
				servicemode = null;
				return "MAIN MENU";
			} else if (upperValues.contains("MAIN MENU") && upperValues.contains("UMTS")) {
				//no point in taking in a notification like this
				servicemode = null;
				return "SUB MENU";
			} else if (upperValues.contains("NAS INFORMATION") && upperValues.contains("MM INFORMATION")) {
				//no point in taking in a notification like this
				servicemode = null;
				return "NAS MENU";
			} else if (upperValues.contains("DEBUG SCREEN") || upperValues.contains("PROTOCOL MENU")) {
				//no point in taking in a notification like this
				servicemode = null;
				return "DEBUG SCREEN";
			} else if (upperValues.contains("NEIGHB") || upperValues.contains("ASET:")) {
				//neighbours screen, put each line (neighbour) in a separate block item
				neighbours = upperValues.split("\n");
				lineIndex = 2;
				// with two lines or fewer, "NEIGHBOURS" is returned with no neighbors array.
				if (neighbours.length > lineIndex) {
					JSONObject neighbor = null;
					JSONArray neighborArray = new JSONArray();
					// writes to the field; in the constructor it is the same object as
					// mservicemode.
					servicemode.put("neighbors", neighborArray);
					int count = 0;
					
					for (lineIndex = 0; lineIndex < neighbours.length; lineIndex++) {
						neighbor = null;
						String neighborLine = neighbours[lineIndex];
						// every expression runs on each line, and a later one with the same label
						// overwrites an earlier value.
						for (exprIndex = 0; exprIndex <= LAST_NBR_EXPRESSION; exprIndex++) {
							if (nexprs[exprIndex].enabled) {
								Matcher m = nexprs[exprIndex].regex.matcher(neighborLine);
								// only the last match of an expression on a line is kept.
								while (m.find()) {
									//we have found a event
									String mlabel = nexprs[exprIndex].label;
									
									String mval;
									if (nexprs[exprIndex].index == 0)
										mval = m.group();
									else
										mval = m.group(nexprs[exprIndex].index);
									
						     		if (neighbor == null)
						     			neighbor = new JSONObject();
									
			            			neighbor.put(mlabel, mval);
								}
							}
						}
						
		            	// lines with no match are skipped, and count keeps the array indices
		            	// contiguous.
		            	if (neighbor != null)
		            		neighborArray.put(count++, neighbor);
					}
				}
				return "NEIGHBOURS";
			} else if (nexprs[NEX_GSM_SIG].regex.matcher(values).find()) {
				//GSM neighbours screen, put each line (neighbour) in a separate block item
				neighbours = upperValues.split("\n");
				
				if (neighbours.length > 1) {
					JSONObject neighbor = null;
					JSONArray neighborArray = new JSONArray();
					servicemode.put("neighbors", neighborArray);
					int count = 0;
					for (lineIndex = 0; lineIndex < neighbours.length; lineIndex++) {
						String neighborLine = neighbours[lineIndex];
						Matcher m = nexprs[NEX_GSM_SIG].regex.matcher(neighborLine);
						if (m.find()) {
							neighbor = new JSONObject();
							neighbor.put("rscp", m.group(1));
							m = nexprs[NEX_GSM_CID].regex.matcher(neighborLine);
							if (m.find()) {
								neighbor.put("psc", m.group(1));
							}
						} else {
			        		neighbor = null;
						}
						
		            	if (neighbor != null)
		            		neighborArray.put(count++, neighbor);
					}
	        	}
	        	return "NEIGHBOURS";
			} else {
				//check each of these
				for (exprIndex = 0; exprIndex <= LAST_SVC_EXPRESSION; exprIndex++) {

					if (sexprs[exprIndex].enabled) {
						// the input is uppercased, so pattern literals must be uppercase.
						Matcher m = sexprs[exprIndex].regex.matcher(values.toUpperCase());
						while (m.find()) {
							//we have found a event
							String mval;
							String mlabel = sexprs[exprIndex].label;
							if (sexprs[exprIndex].index == 0)
								mval = m.group();
							else
								mval = m.group(sexprs[exprIndex].index);
							
							//cellid appears both in UMTS and LTE screens, and on LTE screens it is sent as pci
							if (mlabel.equals("cellid") && upperValues.contains("LTE")) {
								mlabel = "pci";
							}

							// empty groups are skipped; the RRC pattern's [A-Z]* can match
							// nothing.
							if (mval.length() > 0) {
								mservicemode.put(mlabel, mval);
							}
						}
					}
				}
				
				// text containing T32 is reported as "MM INFO".
				if (upperValues.contains("T32")) {
					return  "MM INFO";
				} else {
					return "BASIC";
				}
			}
		} catch (Exception x) {
			
			label = null;
			this.values = null;
		}
		return null;
	}

}
