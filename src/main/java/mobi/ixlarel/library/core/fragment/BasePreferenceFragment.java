/*
 * Preference-screen base fragment that reports analytics on create and sets the argument title on
 * start, both through BaseFragment's helpers. It fills itself from the library's preferences XML
 * resource. Unlike the other two bases, it has no back-key hook and does not show the action bar
 * on detach.
 */
package mobi.ixlarel.library.core.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

import mobi.ixlarel.library.core.R;

public class BasePreferenceFragment extends PreferenceFragmentCompat {
  protected ActionBar _titleBar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
    // The host must be an AppCompatActivity, and the action bar it returns may be null.
    AppCompatActivity ca = (AppCompatActivity) getActivity();
    _titleBar = ca.getSupportActionBar();
    BaseFragment.analyticsTracking(this);
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // rootKey is ignored, so the whole preferences resource is always loaded.
    addPreferencesFromResource(R.xml.preferences);
  }

  @Override
  public void onStart() {
    super.onStart();
    BaseFragment.setTitle(getArguments(), _titleBar);
  }

  protected void openFragment(Fragment fragment, boolean addToBackStack, boolean add)
  {
      // The fragment class's simple name becomes both the tag and the back-stack name, and commit
      // runs the transaction later.
      String fragmentName = fragment.getClass().getSimpleName();
      FragmentManager fragmentManager = getFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      if (add)
        transaction.add(R.id.content, fragment, fragmentName);
      else
        transaction.replace(R.id.content, fragment, fragmentName);
      if (addToBackStack == true)
          transaction.addToBackStack(fragmentName);
      transaction.commit();
  }
}
