package com.branelor.modules.bonds;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.branelor.modules.bonds.model.CheckIn;
import com.branelor.util.DateUtil;

import java.util.Date;

/**
 * The app's start: the registration screen until the device is registered in the current mode,
 * then the check-in screen.
 */
public class BondsActivity extends AppCompatActivity implements RegisterDeviceFragment.RegistrationListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check-in screen starts locating once its view exists.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                if (f instanceof DefendantCheckInFragment) {
                    f.setUserVisibleHint(true);
                }
            }
        }, false);
        if (savedInstanceState != null) {
            return;
        }
        boolean registered = BondsManager.isOsaMode(this)
                ? BondsApi.getInstance(this).isLoggedIn()
                : CaptiraApiClient.getInstance(this).isRegistered();
        if (registered) {
            showCheckIn();
        } else {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RegisterDeviceFragment()).commit();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof RegisterDeviceFragment) {
            ((RegisterDeviceFragment) fragment).setListener(this);
        }
    }

    @Override
    public void onRegistered() {
        showCheckIn();
    }

    /**
     * A scheduled check-in when the stored next check-in falls on today, else an unscheduled one.
     */
    private void showCheckIn() {
        CheckIn next = BondsManager.getCaptiraInfo(this).getNextCheckIn();
        String checkInId = next != null && DateUtil.isSameDay(new Date(), next.getDate()) ? next.getId() : null;
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, DefendantCheckInFragment.newInstance(checkInId))
                .commit();
    }
}
