/*
 * ArrayList of Paragraph objects declared Parcelable, but writing it to a parcel stores no
 * elements and describeContents reports no special objects.
 */
package com.taldevik.script;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldevik.scripthelper.Paragraph;

import java.util.ArrayList;

public class ParagraphList extends ArrayList<Paragraph> implements Parcelable {
	private static final long serialVersionUID = 4327777891964377400L;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Paragraphs are not written to the parcel.
	}
}
