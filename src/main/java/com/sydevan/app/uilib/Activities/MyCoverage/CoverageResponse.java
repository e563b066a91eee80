package com.sydevan.app.uilib.Activities.MyCoverage;

import android.os.Parcel;
import android.os.Parcelable;

class CoverageResponse implements Parcelable{
	private int errorMessageResource = 0;
    public static final Parcelable.Creator<CoverageResponse> CREATOR = new Parcelable.Creator<CoverageResponse>() {

        public CoverageResponse createFromParcel(Parcel in) {

            return new CoverageResponse(in);
        }

        public CoverageResponse[] newArray(int size) {

            return new CoverageResponse[size];
        }
    };
	private int pngSize = 0;
	private String operatorId;
	public CoverageResponse(int errorResId){
		this.errorMessageResource = errorResId;
	}
	
	public CoverageResponse(int pngSize, double lat0,double lat1,double lng0,double lng1,String operatorId){
		this.lat0 = lat0;
		this.lat1 = lat1;
		this.lng0 = lng0;
		this.lng1 = lng1;
		this.pngSize = pngSize;
		this.operatorId = operatorId;
		// Data responses carry -1 here instead of a resource id.
		errorMessageResource = -1;
	}
	public CoverageResponse(Parcel in) {
        // Read in exactly the order writeToParcel writes; the error resource comes last.
        int isEmptyResponse = in.readInt();
        if (isEmptyResponse == 1){
	        lat0 = in.readDouble();
			lat1 = in.readDouble();
			lng0 = in.readDouble();
			lng1 = in.readDouble();
			pngSize = in.readInt();
			operatorId  = in.readString();
        }
        errorMessageResource = in.readInt();
    }
	public int getPngsize(){
		return pngSize;
	}
	public String getOperatorId(){
		return operatorId;
	}
	public int getErrorMessageResource(){
		return errorMessageResource;
	}
	public double lat0;
	public double lat1;

	public double lng0;
	public double lng1;
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The leading int is 1 only when lat0 is nonzero; then the four bounds, pngSize and
		// operatorId follow. A lat0 of exactly 0 writes just the 0 flag, dropping those fields.
		// The error resource follows in both cases.
		if (lat0 != 0){
			dest.writeInt(1);
			dest.writeDouble(lat0);
			dest.writeDouble(lat1);
			dest.writeDouble(lng0);
			dest.writeDouble(lng1);
			dest.writeInt(pngSize);
			dest.writeString(operatorId);
		}
		else{
			dest.writeInt(0);
		}
		dest.writeInt(errorMessageResource);
	}
	
}
