/*
 * Carries the push settings screen's five labels between Android components as a Parcelable. The
 * three-argument constructor fills only the title, push and SMS labels, so the night push and
 * email labels stay null unless the object was rebuilt from a parcel that carried them. Parceling
 * writes the five strings in a fixed order, and the parcel constructor reads them back in that
 * same order.
 */
package kr.co.callalin.npaccount.push;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Labels of the push settings screen; a null label shows the default text.
 */
public class NXPPushMenuOption implements Parcelable {
	private String title;
	private String pushLabelName;
	private String smsLabelName;
	private String nightPushName;
	private String emailName;

	public NXPPushMenuOption() {
	}

	public NXPPushMenuOption(String title, String pushLabelName, String smsLabelName) {
		this.title = title;
		this.pushLabelName = pushLabelName;
		this.smsLabelName = smsLabelName;
	}

	/**
	 * The parcel holds no field names, so this order must match writeToParcel exactly; swapping a
	 * line on either side shifts every later label into the wrong field.
	 */
	protected NXPPushMenuOption(Parcel in) {
		title = in.readString();
		pushLabelName = in.readString();
		smsLabelName = in.readString();
		nightPushName = in.readString();
		emailName = in.readString();
	}

	public String getTitle() {
		return title;
	}

	public String getPushLabelName() {
		return pushLabelName;
	}

	public String getSmsLabelName() {
		return smsLabelName;
	}

	public String getNightPushName() {
		return nightPushName;
	}

	public String getEmailName() {
		return emailName;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(pushLabelName);
		dest.writeString(smsLabelName);
		dest.writeString(nightPushName);
		dest.writeString(emailName);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android finds this static field by the name CREATOR when it rebuilds the object from a
	 * parcel, so the name and modifiers must stay as they are.
	 */
	public static final Creator<NXPPushMenuOption> CREATOR = new Creator<NXPPushMenuOption>() {
		@Override
		public NXPPushMenuOption createFromParcel(Parcel in) {
			return new NXPPushMenuOption(in);
		}

		@Override
		public NXPPushMenuOption[] newArray(int size) {
			return new NXPPushMenuOption[size];
		}
	};
}
