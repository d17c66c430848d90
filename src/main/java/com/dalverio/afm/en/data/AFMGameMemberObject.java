/*
 * Carries one game member's number, name, value and result value, and implements Parcelable so it
 * can pass between Android components. writeToParcel and readFromParcel must handle the four
 * fields in the same order and types (int, String, float, float), because a Parcel is read back by
 * position.
 */
package com.dalverio.afm.en.data;

import android.os.Parcel;
import android.os.Parcelable;

public class AFMGameMemberObject implements Parcelable{
	private int number;
	private String name;
	private float value;
	private float result_value;
	
	public AFMGameMemberObject() {

	}
	
	public AFMGameMemberObject(Parcel in) {
		readFromParcel(in);
	}
	
	public AFMGameMemberObject(int _number, String _name, float _value, float _result) {
		number = _number;
		name = _name;
		value = _value;
		result_value = _result;
	}
	
	public void setNumber(int _number) {
		number = _number;
	}
	
	public int getNumber() {
		return number;
	}
	
	public void setName(String _name) {
		name = _name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setValue(float _value) {
		value = _value;
	}
	
	public float getValue() {
		return value;
	}
	
	public void setResultValue(float _result) {
		result_value = _result;
	}
	
	public float getResultValue() {
		return result_value;
	}

	/**
	 * Zero, because the object holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * A new field must be added at the same position here and in readFromParcel; otherwise every
	 * later read is shifted.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(number);
		dest.writeString(name);
		dest.writeFloat(value);
		dest.writeFloat(result_value);
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		
		@Override
		public AFMGameMemberObject createFromParcel(Parcel in) {
			return new AFMGameMemberObject(in);
		}

		@Override
		public AFMGameMemberObject[] newArray(int size) {
			return new AFMGameMemberObject[size];
		}
		
	};
	
	private void readFromParcel(Parcel in) {
		number = in.readInt();
		name = in.readString();
		value = in.readFloat();
		result_value = in.readFloat();
	}
}
