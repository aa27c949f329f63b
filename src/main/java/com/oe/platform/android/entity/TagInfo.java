/*
 * Turns a protocol tag into display data. Companion.getTagInfo maps a LongTlv's tag code to an
 * icon, label and unit strings and normalizes its value through RangeTable. The constructor
 * derives a range level from the tag, which getLevelColor maps to a colour. Static wrappers expose
 * the companion's valid and getTagInfo.
 */
package com.oe.platform.android.entity;

import android.graphics.Color;

import com.oe.platform.android.R;
import com.ws.up.base.protocol.Message2;
import com.ws.up.base.protocol.Messages;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class TagInfo {

	/**
	 * Created once here through the marker constructor, since the no-argument one is private.
	 */
	public static final Companion Companion = new Companion(null);

	/** Static forms of the companion's members, as Kotlin callers write them (TagInfo.valid, TagInfo.getTagInfo). */
	public static boolean valid(Integer num) {
		return Companion.valid(num);
	}

	public static TagInfo getTagInfo(Message2.TlvBase tag) {
		return Companion.getTagInfo(tag);
	}
	private Message2.TlvBase tag;
	private int icon;
	private int label;
	private int unitToken;
	private int unitName;
	private long value;
	private double uiValue;
	private int level;

	public TagInfo(Message2.TlvBase tag, int icon, int label, int unitToken, int unitName, long value, double uiValue) {
		this.tag = tag;
		this.icon = icon;
		this.label = label;
		this.unitToken = unitToken;
		this.unitName = unitName;
		this.value = value;
		this.uiValue = uiValue;
		// The level depends only on tag and is computed once here; a later setTag or setUiValue
		// does not refresh it unless setLevel is called.
		this.level = getLevel(this.uiValue);
	}

	private final int getLevel(double uiValue) {
		// A null tag yields level 0, which getLevelColor colours the same as -1.
		return this.tag == null ? 0 : Messages.RangeTable.rangeIndexOf(this.tag);
	}

	public final int getIcon() {
		return this.icon;
	}

	public final int getLabel() {
		return this.label;
	}

	public final int getLevel() {
		return this.level;
	}

	public final Message2.TlvBase getTag() {
		return this.tag;
	}

	public final double getUiValue() {
		return this.uiValue;
	}

	public final int getUnitName() {
		return this.unitName;
	}

	public final int getUnitToken() {
		return this.unitToken;
	}

	public final long getValue() {
		return this.value;
	}

	public final void setIcon(int icon) {
		this.icon = icon;
	}

	public final void setLabel(int label) {
		this.label = label;
	}

	public final void setLevel(int level) {
		this.level = level;
	}

	public final void setTag(Message2.TlvBase tlvBase) {
		this.tag = tlvBase;
	}

	public final void setUiValue(double uiValue) {
		this.uiValue = uiValue;
	}

	public final void setUnitName(int unitName) {
		this.unitName = unitName;
	}

	public final void setUnitToken(int unitToken) {
		this.unitToken = unitToken;
	}

	public final void setValue(long value) {
		this.value = value;
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}

		/**
		 * -1 and 0 share one colour, 1 and 2 each get their own, and every other level, including
		 * negatives below -1, falls to the default.
		 */
		public final int getLevelColor(int level) {
			switch (level) {
				case -1:
				case 0:
					return Color.parseColor("#00EE76");
				case 1:
					return Color.parseColor("#00BFFF");
				case 2:
					return Color.parseColor("#FF7F50");
				default:
					return Color.parseColor("#FF4040");
			}
		}

		public final TagInfo getTagInfo(Message2.TlvBase tag) {
			// A null or non-LongTlv tag gets an unknown entry with a null tag, value
			// Long.MAX_VALUE, uiValue 0 and so level 0.
			if ((tag != null) && (tag instanceof Message2.LongTlv)) {
				Companion companion = this;
				// Normalized before the switch for every code, though the default branch passes
				// the raw value as uiValue instead.
				double uiValue = companion.getUIValue(((Message2.LongTlv) tag).tag, ((Message2
						.LongTlv) tag).value);
				switch (((Message2.LongTlv) tag).tag) {
					case 80:
						return new TagInfo(tag, R.drawable.token_light, R.string.tag_light, R.string.tag_u_light, R
								.string.tag_un_light, ((Message2.LongTlv) tag).value, uiValue);
					case 17:
						return new TagInfo(tag, R.drawable.token_temperature, R.string.tag_n_temp_in, R.string
								.tag_u_temp_centigrade, R.string.tag_un_temp_centigrade, ((Message2
								.LongTlv) tag).value, uiValue);
					case 36:
						return new TagInfo(tag, R.drawable.token_humidity, R.string.tag_humidity, R.string
								.tag_u_humidity, R.string.tag_un_humidity, ((Message2.LongTlv) tag).value, uiValue);
					case 41:
						return new TagInfo(tag, R.drawable.token_air, R.string.tag_air, android.R.string.ok, android
								.R.string.ok, ((Message2.LongTlv) tag).value, uiValue);
					case 81:
						return new TagInfo(tag, R.drawable.token_lightning, R.string.tag_n_power_total, R.string
								.tag_u_power_h, R.string.tag_un_power_h, ((Message2.LongTlv) tag).value, uiValue);
					case 35:
						return new TagInfo(tag, R.drawable.token_temperature, R.string.tag_temp, R.string
								.tag_u_temp_centigrade, R.string.tag_un_temp_centigrade, ((Message2
								.LongTlv) tag).value, uiValue);
					default:
						// Unlisted codes get the unknown icon and empty unit strings, and uiValue
						// is the raw value widened to double, e.g. 250 becomes 250.0.
						return new TagInfo(tag, R.drawable.icon_unknown, R.string.unknown, R.string.empty, R.string
								.empty, ((Message2.LongTlv) tag).value, ((Message2.LongTlv) tag).value);
				}

			} else {
				return new TagInfo(null, R.drawable.icon_unknown, R.string.unknown, R.string.empty, R.string.empty,
						Long.MAX_VALUE, 0);
			}
		}

		public final double getUIValue(int tag, long value) {
			return Messages.RangeTable.normalize(tag, value);
		}

		/**
		 * True only for the six codes getTagInfo handles explicitly; a null argument matches no
		 * element and returns false. This list must be kept in step with that switch.
		 */
		public final boolean valid(Integer num) {
			Integer[] arr = new Integer[6];
			arr[0] = 17;
			arr[1] = 35;
			arr[2] = 36;
			arr[3] = 80;
			arr[4] = 41;
			arr[5] = 81;

			return ArraysKt.contains(arr, num);
		}
	}
}
