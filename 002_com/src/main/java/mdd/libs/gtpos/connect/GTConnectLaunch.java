/*
 * Starts an external payment app for a result, passing a GTConnectOrder as an Intent extra. The
 * constructor binds either an Activity or a Fragment, and start resolves the app's launcher
 * activity through the package manager. It then calls startActivityForResult with requestCode 200,
 * so the host must match that code in onActivityResult.
 */
package mdd.libs.gtpos.connect;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import java.security.InvalidParameterException;

public class GTConnectLaunch {

    private Activity mActivity;
    private Fragment mFragment;

    /**
     * Compare this with the request code delivered to onActivityResult to recognise the payment
     * app's reply.
     */
    public static final int requestCode = 200;

    public GTConnectLaunch(Activity activity){
        this.mActivity = activity;
    }

    public GTConnectLaunch(Fragment fragment){
        this.mFragment = fragment;
    }

    /**
     * Throws ActivityNotFoundException when the app is missing, or InvalidParameterException when
     * neither host was set.
     */
    public void start(GTConnectOrder order){

        Intent intent = new Intent();

        String mPackageName = "by.a3c.gtpos";

        if (mActivity != null) {

            // The target class is the app's launcher activity; if the app is not installed the
            // launch intent is null and ActivityNotFoundException is thrown.
            Intent launch = mActivity
                            .getPackageManager()
                            .getLaunchIntentForPackage(mPackageName);
            if (launch == null || launch.getComponent() == null) {
                throw new ActivityNotFoundException("Payment app is not installed: " + mPackageName);
            }
            intent.setClassName(mPackageName, launch.getComponent().getClassName());
            intent.putExtra(GTConnectOrder.TAG_SERIALIZABLE, order);
            mActivity.startActivityForResult(intent, requestCode);

        } else if (mFragment != null){

            // The fragment must be attached; getActivity() returns null otherwise and the chain
            // throws NullPointerException.
            Intent launch = mFragment
                            .getActivity()
                            .getPackageManager()
                            .getLaunchIntentForPackage(mPackageName);
            if (launch == null || launch.getComponent() == null) {
                throw new ActivityNotFoundException("Payment app is not installed: " + mPackageName);
            }
            // An explicit component is set, so only the resolved launcher class in that package
            // receives the order.
            intent.setClassName(mPackageName, launch.getComponent().getClassName());
            intent.putExtra(GTConnectOrder.TAG_SERIALIZABLE, order);
            // Started from the fragment so the result arrives in the fragment's onActivityResult.
            mFragment.startActivityForResult(intent, requestCode);

        } else {
            // Reached only when a constructor was given null.
            throw new InvalidParameterException("Need to init activity or fragment!");
        }
    }

}
