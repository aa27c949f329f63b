/*
 * Shows a fullscreen splash image and then routes to the login or main screen of the configured
 * style. One second after the view is created it subscribes to CoreData state changes and checks
 * the current state right away. Once the state reaches 2 or higher, it unsubscribes and, for a
 * logged-in account, either loads recent data or first creates a default network. It then opens
 * the target screen no sooner than two seconds after the start. The navigated flag keeps a screen
 * from being started twice and is reset when navigation has to be retried.
 */
package com.oe.platform.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.data.RecentStore;
import com.oe.platform.android.styles.blue.BlueLoginFragment;
import com.oe.platform.android.styles.blue.BlueMain;
import com.oe.platform.android.styles.green.GreenLoginFragment;
import com.oe.platform.android.styles.green.GreenMain;
import com.oe.platform.android.styles.sim.SimLoginFragment;
import com.oe.platform.android.styles.sim.SimMainFragment;
import com.oe.platform.android.styles.simplicity.fragment.SimMain;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import com.ws.api.Account;
import com.ws.up.frame.CoreData;

public class SplashFragment extends BaseFragment {

  private static final String TAG = SplashFragment.class.getSimpleName();
  private long startTime;

  /**
   * True once navigation is scheduled or held back until network creation ends; false allows the
   * listener to navigate.
   */
  private boolean navigated;

  private void showSplashImage(ImageView splashImage) {
    loadImage(splashImage, R.drawable.splash_image);

  }

  private void createDefaultNetwork() {
    String networkName = NetworkDialogs.getDeviceDescription(getActivity());
    // On success the new network becomes current, and navigated is reset before the listener is
    // called again so that navigation goes ahead; on failure a toast is shown and the activity is
    // closed.
    CoreData.getInstance().networkManager.createNetwork(networkName, (accResult, message, network) -> {
      switch (accResult) {
          case 0:
            AppConfig.setCurrentNetwork(network); // set default network.
            // navigate.
            runOnUi(() -> {
              navigated = false;
              dataListener.onStateChanged(CoreData.getInstance(), CoreData.getInstance().getState(), -1);
            });
            break;
        default:
          UiUtils.showToast(getString(R.string.create_network_failed) + ":" + message, 0);
          getActivity().finish();
      }
    });
  }

  private boolean initialized = false;

  /**
   * Always runs on the UI thread; states below 2 are ignored until a later change arrives.
   */
  private CoreData.OnStateChangedListener dataListener = (coreData, newState, oldState) -> {
    runOnUi(() -> {
      if (newState >= 2) {
        // It unsubscribes first so that later state changes don't repeat the routing.
        CoreData.getInstance().stateListeners.remove(this.dataListener);
        if (Account.getInstance().isLoggedIn()) {
          if (AppConfig.getCurrentNetwork() == null) {
            createDefaultNetwork();
            // Navigation is held back until createDefaultNetwork reports success.
            navigated = true;
          } else {
            RecentStore.load();
          }
        }
        if (!navigated) {
          runOnUiDelayed(() -> {
            boolean needLogin = !Account.getInstance().isLoggedIn();
            Class clazz;
            // Style 0 and any unknown style use the Sim screens; 1 is Green, 2 is Blue and 3 is
            // the simplicity set.
            switch (AppConfig.getStyle()) {
              case 0:
                clazz = needLogin ? SimLoginFragment.class : SimMainFragment.class;
                break;
              case 1:
                clazz = needLogin ? GreenLoginFragment.class : GreenMain.class;
                break;
              case 2:
                clazz = needLogin ? BlueLoginFragment.class : BlueMain.class;
                break;
              case 3:
                clazz = needLogin ? com.oe.platform.android.styles.simplicity.fragment.SimLoginFragment.class : SimMain.class;
                break;
              default:
                clazz = needLogin ? SimLoginFragment.class : SimMainFragment.class;
                break;
            }

            // If the fragment could not be started, the flag is cleared so that a later resume can
            // try again.
            if (!startFragment(clazz, null, false, false, false)) {
              navigated = false;
            }
          }, 2000L - (System.currentTimeMillis() - startTime));
        }
        navigated = true;

      }
    });
  };

  private void startListening() {
    initialized = true;
    CoreData.getInstance().stateListeners.add(dataListener);
    // It is called right away with the current state, so a core that is already ready does not
    // have to wait for a change.
    dataListener.onStateChanged(CoreData.getInstance(), CoreData.getInstance().getState(), -1);
  }

  @Override
  public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.activity_splash, container, false);

    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    navigated = false;
    startTime = System.currentTimeMillis();

    ImageView splashImage = (ImageView) view.findViewById(R.id.iv_splash);
    AppConfig.load();
    showSplashImage(splashImage);

    // The one-second wait keeps the splash on screen before any routing can start.
    runOnUiDelayed(() -> {
      startListening();
    }, 1000L);

    return (LinearLayout) view;
  }

  @Override
  public boolean isFullscreen() {
    return true;
  }

  @Override
  public void onFragmentResume() {
    super.onFragmentResume();
    // onStop removes the listener, so it is added back on resume, but only after startListening
    // has run once.
    if (initialized) {
      CoreData.getInstance().stateListeners.add(dataListener);
    }
    dataListener.onStateChanged(CoreData.getInstance(), CoreData.getInstance().getState(), -1);
  }

  @Override
  public void onFragmentPause() {
    exitFullscreen();
    super.onFragmentPause();
  }

  @Override
  public void onStop() {
    CoreData.getInstance().stateListeners.remove(dataListener);
    super.onStop();
  }

  protected void exitFullscreen() {
    WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
    // Clears only the fullscreen bit from the window attributes, then removes the no-limits layout
    // flag.
    params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getActivity().getWindow().setAttributes(params);
    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
  }
}
