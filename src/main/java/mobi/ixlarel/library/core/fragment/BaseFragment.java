/*
 * Base fragment that ties several steps to its lifecycle: it reports the screen to Firebase
 * Analytics on create, sets the action bar title from its arguments on start, sends the back key
 * to an overridable hook on resume, and shows the action bar again on detach. It also adds a
 * message box inside the fragment's own view, which a tap dismisses, and it can open other
 * fragments into the activity's content container. The list and preference base fragments use the
 * same two static helpers and read the same argument keys.
 */
package mobi.ixlarel.library.core.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

import mobi.ixlarel.library.core.R;
import mobi.ixlarel.library.core.utils.Utils;

public class BaseFragment extends Fragment {
  public final static String ARG_ANALYTICS_TRACKING = "ARG_ANALYTICS_TRACKING";
  public final static String ARG_ANALYTICS_SCREEN_NAME = "ARG_ANALYTICS_SCREEN_NAME";
  public static final String ARG_TITLE_RES_ID = "ARG_TITLE_RES_ID";
  public static final String ARG_TITLE_TEXT = "ARG_TITLE_TEXT";

  public static void analyticsTracking(Fragment fragment) {
    Bundle args = fragment.getArguments();
    if (args != null) {
      int titleResId = args.getInt(ARG_TITLE_RES_ID, 0);
      String screenName = args.getString(ARG_ANALYTICS_SCREEN_NAME, null);
      // Tracking is on unless the argument is explicitly false, and it needs a name source. For
      // example, with tracking unset, no screen name and title id 0, nothing is logged.
      if (args.getBoolean(ARG_ANALYTICS_TRACKING, true) && (screenName != null || titleResId != 0)) {
        // An explicit screen name wins. Otherwise the title resource is resolved in English, so
        // the reported name does not change with the device language.
        String name = screenName == null ? 
            Utils.getResStringByLocale(fragment.getActivity(), titleResId, Locale.ENGLISH) : screenName;
        FirebaseAnalytics.getInstance(fragment.getContext()).setCurrentScreen(fragment.getActivity(), 
            name, null);
      }
    }
  }

  /**
   * Literal title text is preferred over a resource id, and with neither the app name resource is
   * used. Null arguments or a missing action bar leave the title unchanged.
   */
  public static void setTitle(Bundle args, ActionBar ab) {
    if (args!=null && ab != null) {
      String title = args.getString(ARG_TITLE_TEXT);
      if (title == null) ab.setTitle(args.getInt(ARG_TITLE_RES_ID, R.string.app_name));
      else ab.setTitle(title);
    }
  }

  protected View _snackbarContainerView;

  protected View _rootView;

  protected ActionBar _titleBar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
    // The cast requires an AppCompatActivity host. The action bar is captured once here, reused in
    // onStart and onDetach, and may be null if the activity has none.
    AppCompatActivity ca = (AppCompatActivity) getActivity();
    _titleBar = ca.getSupportActionBar();
    analyticsTracking(this);
	}

  protected View _msgbox;

  @Override 
  public void onViewCreated(View view, Bundle savedInstanceState) {
     super.onViewCreated(view, savedInstanceState);
     _rootView = view;
     _snackbarContainerView = getActivity().findViewById(R.id.content);
    // The message box layout is inflated and attached into the fragment's root view, so that view
    // must be a ViewGroup. The box starts hidden, and any tap on it hides it again.
    _msgbox = getLayoutInflater().inflate(R.layout.msgbox, (ViewGroup) view, true).
    findViewById(R.id.msgbox);
    _msgbox.setVisibility(View.GONE);
    _msgbox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        _msgbox.setVisibility(View.GONE);
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();
    setTitle(getArguments(), _titleBar);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The root view must hold focus to receive key events, so the back key listener works only
    // while it stays focused.
    _rootView.setFocusableInTouchMode(true);
    _rootView.requestFocus();
		_rootView.setOnKeyListener (new  View.OnKeyListener()
			{
			@Override
			public boolean onKey (View v, int keyCode, KeyEvent event) {
				// Only the press runs the hook, so one back press acts once.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					return onBackKeyPressed();
				}
				return false;
			}});
  }

	public boolean onBackKeyPressed() {
		return false;
	}

  @Override
  public void onDetach()
  {
      super.onDetach();
      // Whatever state the action bar was left in while this fragment was attached, it is visible
      // again once the fragment detaches.
      if (_titleBar != null) _titleBar.show();
  }

  protected void openFragment(Fragment fragment, boolean addToBackStack, boolean add)
  {
      // The class's simple name serves as both the tag and the back-stack entry name, so two
      // instances of the same class share a tag.
      String fragmentName = fragment.getClass().getSimpleName();
      FragmentManager fragmentManager = getFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      if (add)
        transaction.add(R.id.content, fragment, fragmentName);
      else
        transaction.replace(R.id.content, fragment, fragmentName);
      if (addToBackStack == true)
          transaction.addToBackStack(fragmentName);
      // commit schedules the transaction; it does not run it at once.
      transaction.commit();
  }

  protected void showMessageBox(int messageId)
  {
    showMessageBox(getString(messageId));
  }

  protected void showMessageBox(String message)
  { 
    _msgbox.setVisibility(View.VISIBLE);
    final TextView tv = _msgbox.findViewById(R.id.lblMessage);
    tv.setText(message);
    // The box fades from transparent to opaque over one second. With no repeat, it then stays
    // shown until tapped.
    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
    anim.setDuration(1000); //You can manage the time of the blink with this parameter
    anim.setRepeatCount(0);
    anim.setRepeatMode(Animation.REVERSE);
    _msgbox.startAnimation(anim);
  }
}
