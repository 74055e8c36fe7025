/*
 * Int key paired with a string value that can be sent in a Parcel or Java-serialized; toString
 * returns only the value, so the key never appears when the pair is shown as text.
 */
package com.taldevik.script;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class IntStringPair implements Parcelable, Serializable {
	private int key;
	String value;
	
	IntStringPair(int key, String value) {
		setKey(key);
		this.value = value;
	}
	
	public String toString() {
		return value;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order, key then value, must match the read order in the Parcel constructor.
		dest.writeInt(getKey());
		dest.writeString(value);
	}
	
	public static final Parcelable.Creator<IntStringPair> CREATOR = new Parcelable.Creator<IntStringPair>() {

		@Override
		public IntStringPair createFromParcel(Parcel source) {
			return new IntStringPair(source);
		}

		@Override
		public IntStringPair[] newArray(int size) {
			return new IntStringPair[size];
		}
	};

	private IntStringPair(Parcel source) {
		setKey(source.readInt());
		value = source.readString();
	}

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}
}
