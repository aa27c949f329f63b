/*
 * Builds a share of a network and shows it as a QR code. Spinners for the start and end date and
 * time are filled from the current time, with the end set six hours later, and each month spinner
 * rebuilds its day list to fit the chosen month. The two radio buttons pick a permanent share,
 * which hides the end-time inputs, or a time-limited one. On confirm, submitShare picks the
 * network given by the "shareNetId" argument or else the current one, maps the role and times into
 * a SharedNetwork, and sends it through the account network. A successful reply is encoded by
 * showQrCode into a square bitmap.
 */
package com.oe.platform.android.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.TintImageView;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkShareManager;
import com.ws.up.ui.config.ToastHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ShareNetworkFragment extends BaseFragment implements View.OnClickListener {

  private static final String TAG = ShareNetworkFragment.class.getSimpleName();
  public ImageView backButton;
  public ImageView qrCodeView;
  public TintImageView backImage;
  public TextView titleView;
  public RelativeLayout topLayout;

  public Spinner startYearSpinner;
  public Spinner startMonthSpinner;
  public Spinner startDaySpinner;
  public Spinner startHourSpinner;
  public Spinner startMinuteSpinner;
  public EditText startSecondInput;
  public Spinner startAmPmSpinner;
  public Spinner endYearSpinner;
  public Spinner endMonthSpinner;
  public Spinner endDaySpinner;
  public Spinner endHourSpinner;
  public Spinner endMinuteSpinner;
  public EditText endSecondInput;
  public Spinner endAmPmSpinner;

  public Spinner roleSpinner;

  public Button confirmButton;
  public RadioButton foreverRadio;
  public RadioButton tempRadio;
  public TextView endTimeText;
  public LinearLayout endTimeLayout;

  /**
   * Spinner positions are offsets: the year is position + 1970 and the month position equals
   * Calendar.MONTH. The day list is rebuilt whenever the month changes, and the chosen day is
   * clamped to the month's length.
   */
  private void linkDaySpinner(Spinner monthSpinner, final Spinner daySpinner) {
    monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Calendar c = Calendar.getInstance();
        // Year and month are read from the spinners of the side this listener is attached to.
        c.set(Calendar.DAY_OF_MONTH, 1);
        // The spinner being watched decides whether the end or the start year is used.
        c.set(Calendar.YEAR, (monthSpinner == endMonthSpinner ? endYearSpinner : startYearSpinner).getSelectedItemPosition() + 1970);
        c.set(Calendar.MONTH, monthSpinner.getSelectedItemPosition());
        int actualMaximum = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        int pos = daySpinner.getSelectedItemPosition();
        // For example, day position 30 (day 31) with February 2024, which has 29 days, is clamped
        // to position 28, so day 29 is chosen.
        if (pos >= actualMaximum) pos = actualMaximum - 1;

        // The upper bound is one past the month length, the same form as months built from 1 to
        // 13, so February 2024 lists days 01 to 29.
        UiUtils.setSpinner(daySpinner, pos, UiUtils.createRangeAdapter(getActivity(), 1, ++actualMaximum, "%02d"));
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  NetworkShareManager.ShareListener shareListener = new NetworkShareManager.ShareListener() {

  };

  @Override
  public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The views must be bound before the listeners and spinners can use them.
    View view = View.inflate(getActivity(), R.layout.fragment_share_network, null);

    bindViews(view);

    setListeners();

    initSpinners();
    return (LinearLayout) view;
  }

  private void bindViews(View view) {
    backButton = (ImageView) view.findViewById(R.id.share_notwork_back);
    backImage = (TintImageView) view.findViewById(R.id.share_notwork_back);
    titleView = (TextView) view.findViewById(R.id.tv_title);
    topLayout = (RelativeLayout) view.findViewById(R.id.rl_top);
    qrCodeView = (ImageView) view.findViewById(R.id.network_qr_code);
    startYearSpinner = (Spinner) view.findViewById(R.id.start_time_year);
    startMonthSpinner = (Spinner) view.findViewById(R.id.start_time_months);
    startDaySpinner = (Spinner) view.findViewById(R.id.start_time_day);
    startHourSpinner = (Spinner) view.findViewById(R.id.start_time_time);
    startMinuteSpinner = (Spinner) view.findViewById(R.id.start_time_minute);
    startSecondInput = (EditText) view.findViewById(R.id.start_time_second);
    endSecondInput = (EditText) view.findViewById(R.id.end_time_second);
    endYearSpinner = (Spinner) view.findViewById(R.id.end_time_year);
    endMonthSpinner = (Spinner) view.findViewById(R.id.end_time_months);
    endDaySpinner = (Spinner) view.findViewById(R.id.end_time_day);
    endHourSpinner = (Spinner) view.findViewById(R.id.end_time_time);
    endMinuteSpinner = (Spinner) view.findViewById(R.id.end_time_minute);
    confirmButton = (Button) view.findViewById(R.id.confirm_share);
    foreverRadio = (RadioButton) view.findViewById(R.id.cb_share_forever);
    tempRadio = (RadioButton) view.findViewById(R.id.cb_share_temp);
    endTimeText = (TextView) view.findViewById(R.id.end_time_text);
    endTimeLayout = (LinearLayout) view.findViewById(R.id.end_time_text_time);
    roleSpinner = (Spinner) view.findViewById(R.id.spinner);
    startAmPmSpinner = (Spinner) view.findViewById(R.id.start_ampm);
    endAmPmSpinner = (Spinner) view.findViewById(R.id.end_ampm);
  }

  private void initSpinners() {
    // A year at position p is 1970 + p; the month and minute positions match the Calendar values
    // directly.
    ArrayAdapter<String> years = UiUtils.createRangeAdapter(getActivity(), 1970, 2070, "%d");
    ArrayAdapter<String> months = UiUtils.createRangeAdapter(getActivity(), 1, 13, "%d");
    ArrayAdapter<String> mins = UiUtils.createRangeAdapter(getActivity(), 0, 60, "%02d");

    Calendar c = Calendar.getInstance();

    UiUtils.setSpinner(startYearSpinner, c.get(Calendar.YEAR) - 1970, years);
    UiUtils.setSpinner(startMonthSpinner, c.get(Calendar.MONTH), months);
    UiUtils.setSpinner(startDaySpinner, c.get(Calendar.DAY_OF_MONTH) - 1, UiUtils.createRangeAdapter(getActivity(), 0, c.getActualMaximum(Calendar.DAY_OF_MONTH), "%02d"));
    linkDaySpinner(startMonthSpinner, startDaySpinner);

    // The hour spinner reuses the 1-12 list, so position = (HOUR + 11) % 12: 3 o'clock gives
    // position 2 ("3"), and HOUR 0 gives 11 ("12").
    UiUtils.setSpinner(startHourSpinner, (c.get(Calendar.HOUR) + 12 - 1) % 12, months);
    UiUtils.setSpinner(startMinuteSpinner, c.get(Calendar.MINUTE), mins);

    Calendar cf = Calendar.getInstance();
    cf.setTimeInMillis(c.getTimeInMillis());
    // HOUR_OF_DAY arithmetic rolls the date, so a start of 22:30 makes the end default to 04:30 on
    // the next day.
    cf.add(Calendar.HOUR_OF_DAY, 6);

    UiUtils.setSpinner(endYearSpinner, cf.get(Calendar.YEAR) - 1970, years);
    UiUtils.setSpinner(endMonthSpinner, cf.get(Calendar.MONTH), months);
    UiUtils.setSpinner(endDaySpinner, cf.get(Calendar.DAY_OF_MONTH) - 1, UiUtils.createRangeAdapter(getActivity(), 0, cf.getActualMaximum(Calendar.DAY_OF_MONTH), "%02d"));
    linkDaySpinner(endMonthSpinner, endDaySpinner);

    UiUtils.setSpinner(endHourSpinner, (cf.get(Calendar.HOUR) + 12 - 1) % 12, months);
    UiUtils.setSpinner(endMinuteSpinner, cf.get(Calendar.MINUTE), mins);

    Calendar ca = Calendar.getInstance();
    // Localized labels are added in the order AM then PM, so the positions 0 and 1 equal
    // Calendar.AM and Calendar.PM and can be passed through unchanged.
    List<String> ap = new ArrayList<String>();
    ca.set(Calendar.AM_PM, Calendar.AM);
    ap.add(ca.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.getDefault()));
    ca.set(Calendar.AM_PM, Calendar.PM);
    ap.add(ca.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.getDefault()));
    ArrayAdapter<String> ampm = UiUtils.createListAdapter(getActivity(), ap);
    UiUtils.setSpinner(startAmPmSpinner, c.get(Calendar.AM_PM), ampm);
    UiUtils.setSpinner(endAmPmSpinner, cf.get(Calendar.AM_PM), ampm);

    // Position 2 of the role list is selected by default, which submitShare maps to the user role.
    UiUtils.setSpinner(roleSpinner, 2, UiUtils.createSpinnerAdapter(getActivity(), getActivity().getResources().getStringArray(R.array.user_role)));

    // The share defaults to permanent; the end-time section is shown or hidden only by the radio
    // clicks in onClick.
    foreverRadio.setChecked(true);
  }

  private void setListeners() {
    confirmButton.setOnClickListener(this);
    foreverRadio.setOnClickListener(this);
    tempRadio.setOnClickListener(this);
    backButton.setOnClickListener(this);
  }

  @Override
  public void onFragmentStart() {
    super.onFragmentStart();
  }

  @Override
  public void onFragmentResume() {
    super.onFragmentResume();
  }

  @Override
  public void onClick(View v) {
    // One handler serves all four clickable views, told apart by view id.
    switch (v.getId()) {
      case R.id.share_notwork_back:
        goBack();
        break;
      case R.id.cb_share_forever:
        endTimeText.setVisibility(View.GONE);
        endTimeLayout.setVisibility(View.GONE);
        break;
      case R.id.cb_share_temp:
        endTimeText.setVisibility(View.VISIBLE);
        endTimeLayout.setVisibility(View.VISIBLE);
        break;
      case R.id.confirm_share:
        submitShare();
        break;
      default:
        break;
    }
  }

  private void submitShare() {
    // Starts from now and replaces the date and time fields, turning the hour position back with
    // (pos + 1) % 12: position 11 ("12") becomes HOUR 0, so 12 PM is noon.
    Calendar c = Calendar.getInstance();
    c.set(Calendar.YEAR, startYearSpinner.getSelectedItemPosition() + 1970);
    c.set(Calendar.MONTH, startMonthSpinner.getSelectedItemPosition());
    c.set(Calendar.DAY_OF_MONTH, startDaySpinner.getSelectedItemPosition() + 1);
    c.set(Calendar.HOUR, (startHourSpinner.getSelectedItemPosition() + 1) % 12);
    c.set(Calendar.AM_PM, startAmPmSpinner.getSelectedItemPosition());
    c.set(Calendar.MINUTE, startMinuteSpinner.getSelectedItemPosition());

    // The "shareNetId" argument takes priority; if it is missing or unknown, the current network
    // is used, and with neither the share fails with a toast.
    GlobalNetwork network = null;
    if (getArguments() != null) {
      String shareNetId = getArguments().getString("shareNetId");
      if (shareNetId != null) {
        UniId netuuid = new UniId(shareNetId);
        network = CoreData.getInstance().networkManager.getNetwork(netuuid);
      }
    }
    if (network == null) {
      // share current network.
      network = CoreData.getInstance().networkManager.getCurrentNetwork();
    }
    if (network == null) {
      ToastHelper.show(R.string.share_failed, true);
      return;
    }

    String role = null;
    int roleIndex = roleSpinner.getSelectedItemPosition();
    // Index order must match the user_role array; any index outside 0 to 3 throws rather than
    // sending an unknown role.
    switch (roleIndex) {
      case 0:
        role = "network.user.role.owner";
        break;
      case 1:
        role = "network.user.role.admin";
        break;
      case 2:
        role = "network.user.role.user";
        break;
      case 3:
        role = "network.user.role.guest";
        break;
      default:
        throw new IndexOutOfBoundsException("Role must be [0, 4), please update code.");
    }

    NetworkShareManager.SharedNetwork shareNetwork;
    // A permanent share carries no end time; a temporary one takes the end fields, rebuilt the
    // same way as the start fields, as epoch milliseconds.
    if (foreverRadio.isChecked()) {
      shareNetwork = new NetworkShareManager.SharedNetwork(network.getSelfId(), role);
    } else {
      Calendar c1 = Calendar.getInstance();
      c1.set(Calendar.YEAR, endYearSpinner.getSelectedItemPosition() + 1970);
      c1.set(Calendar.MONTH, endMonthSpinner.getSelectedItemPosition());
      c1.set(Calendar.DAY_OF_MONTH, endDaySpinner.getSelectedItemPosition() + 1);
      c1.set(Calendar.HOUR, (endHourSpinner.getSelectedItemPosition() + 1) % 12);
      c1.set(Calendar.AM_PM, endAmPmSpinner.getSelectedItemPosition());
      c1.set(Calendar.MINUTE, endMinuteSpinner.getSelectedItemPosition());
      shareNetwork = new NetworkShareManager.SharedNetwork(network.getSelfId(), role, c1.getTimeInMillis());
    }
    // The start time is set after construction, so both kinds of share get it.
    shareNetwork.shareConfig.startUtc = c.getTimeInMillis();

    CoreData.getInstance().accountInfo.accountNetwork.share(shareNetwork, NetworkDialogs.getAppPackage(), (accResult, message, shareString) -> {
      // A non-zero result means failure; on success the returned share string becomes the QR code.
      if (accResult != 0) {
        ToastHelper.show(R.string.share_failed, true);
      } else {
        showQrCode(shareString);
      }
    });
  }

  void showQrCode(String shareString) {
    if (shareString != null) {
      // A square of 4/5 of the screen width: a 1080-pixel-wide screen gives 864 x 864.
      int qrCodeDimension = UiUtils.getScreenWidth() * 4 / 5;
      BarcodeEncoder qrCodeEncoder = new BarcodeEncoder();
      try {
        Bitmap qrCode = qrCodeEncoder.encodeBitmap(shareString, BarcodeFormat.QR_CODE, qrCodeDimension, qrCodeDimension);
        // The bitmap is built where the callback runs, and only setting it on the view is moved to
        // the UI thread.
        runOnUi(() -> qrCodeView.setImageBitmap(qrCode));
      } catch (WriterException e) {
        e.printStackTrace();
        ToastHelper.show(R.string.share_failed, true);
        // If encoding fails, a toast is shown and the screen closes 3 seconds later.
        runOnUiDelayed(this::goBack, 3000L);
      }
    }
  }
}
