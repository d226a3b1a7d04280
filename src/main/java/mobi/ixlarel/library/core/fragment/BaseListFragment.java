/*
 * List-fragment counterpart of BaseFragment. It captures the action bar and reports analytics on
 * create, applies the argument title on start through BaseFragment's static helpers, and wires the
 * back key to an overridable hook on resume. It adds no message box, and its openFragment places
 * fragments in the same content container under the same tag rules.
 */
package mobi.ixlarel.library.core.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;

import mobi.ixlarel.library.core.R;

public class BaseListFragment extends ListFragment {
  protected ActionBar _titleBar;
  protected View _snackbarContainerView;
  protected View _rootView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
    // Requires an AppCompatActivity host. The captured action bar feeds the title set in onStart
    // and may be null.
    AppCompatActivity ca = (AppCompatActivity) getActivity();
    _titleBar = ca.getSupportActionBar();
    BaseFragment.analyticsTracking(this);
  }
  
  @Override 
  public void onViewCreated(View view, Bundle savedInstanceState) {
     super.onViewCreated(view, savedInstanceState);
     _rootView = view;
     // Kept for subclasses; it looks up the activity's content container by id.
     _snackbarContainerView = getActivity().findViewById(R.id.content);
  }

  @Override
  public void onStart() {
    super.onStart();
    BaseFragment.setTitle(getArguments(), _titleBar);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Giving the root view focus is what lets the key listener receive the back key.
    _rootView.setFocusableInTouchMode(true);
    _rootView.requestFocus();
    _rootView.setOnKeyListener (new  View.OnKeyListener()
    {
      @Override
      public boolean onKey (View v, int keyCode, KeyEvent event) {
        // Only key-down runs the hook, so one back press acts once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
          return onBackKeyPressed();
        }
        return false;
      }});
  }

  /**
   * Subclasses return true once they have handled the back press. The default false lets the press
   * continue to normal handling.
   */
  public boolean onBackKeyPressed() {
		return false;
	}

  protected void openFragment(Fragment fragment, boolean addToBackStack, boolean add)
  {
      // Both the tag and the back-stack name come from the class's simple name, and commit runs
      // the transaction later.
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
