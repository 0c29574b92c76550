/*
 * Main screen with a navigation drawer whose items swap the content fragment and the toolbar
 * state. onCreate sets the layout, toolbar, drawer toggle and click handlers, shows the feed, and
 * fills the drawer header from the stored profile. An observer on the "UPDATE_PROFILE"
 * notification refills the header and is removed in onDestroy. The logout entry asks for
 * confirmation, calls the remote logout and then, whatever the outcome, clears the session and
 * goes to the login screen. View lookups go through this class's own id-keyed cache.
 */
package com.lorneza.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorneza.R;
import com.lorneza.ui.favorite.FavoriteFragment;
import com.lorneza.ui.feed.FeedTabsFragment;
import com.lorneza.ui.notification.NotificationFragment;
import com.lorneza.util.ConfirmListener;
import com.lorneza.util.DialogUtils;
import com.lorneza.util2.GeneralUtils;
import com.lorneza.util2.NotificationCenter;
import com.lorneza.util2.PreferenceHelper;
import com.lorneza.retrofit.RemoteCallback;
import com.lorneza.retrofit.WebAPIManager;
import com.lorneza.retrofit.response.ProfileResponse;
import com.lorneza.ui.globalsearch.GlobalSearchActivity;
import com.lorneza.ui.profile.ProfileQuestionActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import okhttp3.ResponseBody;

public final class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, TextView.OnEditorActionListener {
   /**
    * Holds createIntent, the way to open this screen.
    */
   public static final MainActivity.Companion companion = new MainActivity.Companion();
   /**
    * Non-null only while registered with NotificationCenter; the register and unregister methods
    * check it, so repeated calls neither add a second observer nor remove one twice.
    */
   private Observer profileObserver;
   /**
    * Backs the findCachedView override below, separate from the base class's private map.
    */
   private HashMap viewCache;

   /**
    * Runs from onCreate before the first bindProfileHeader, so later profile updates reach the
    * header.
    */
   private final void registerProfileObserver() {
      if(this.profileObserver == null) {
         this.profileObserver = new Observer() {
            @Override
            public void update(Observable observable, Object arg) {
               MainActivity.onProfileUpdated(MainActivity.this);
            }
         };
         NotificationCenter notificationCenter = NotificationCenter.Companion.getInstance();
         notificationCenter.addObserver("UPDATE_PROFILE", this.profileObserver);
      }

   }

   /**
    * Each known case swaps the content fragment and sets the toolbar state. Every path, including
    * unknown ids, ends with the same closeDrawer(GravityCompat.START) call on the drawer. The feed hides the title and
    * shows the logo and search icon; the other sections show a titled toolbar and hide both icons.
    */
   private final void showSection(int itemId) {
      AppCompatTextView titleView;
      int titleRes;
      switch(itemId) {
      case R.id.nav_favourites:
         this.replaceContentFragment(FavoriteFragment.Companion.create());
         titleView = (AppCompatTextView)this.findCachedView(R.id.tvToolbarTitle);
         titleView.setVisibility(View.VISIBLE);
         titleView = (AppCompatTextView)this.findCachedView(R.id.tvToolbarTitle);
         // The title text is set after the switch, where the logo and search icon are also hidden.
         titleRes = R.string.favourites;
         break;
      case R.id.nav_feed:
         this.replaceContentFragment(FeedTabsFragment.Companion.createInstance());
         titleView = (AppCompatTextView)this.findCachedView(R.id.tvToolbarTitle);
         titleView.setVisibility(View.GONE);
         // The feed returns early, skipping the shared tail that sets a title and hides these
         // icons.
         ImageView logoView = (ImageView)this.findCachedView(R.id.ivToolbarLogo);
         logoView.setVisibility(View.VISIBLE);
         ImageView searchView = (ImageView)this.findCachedView(R.id.ivSearch);
         searchView.setVisibility(View.VISIBLE);
         ((DrawerLayout)this.findCachedView(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
         return;
      case R.id.nav_notifications:
         this.replaceContentFragment(NotificationFragment.companion.newInstance());
         titleView = (AppCompatTextView)this.findCachedView(R.id.tvToolbarTitle);
         titleView.setVisibility(View.VISIBLE);
         titleView = (AppCompatTextView)this.findCachedView(R.id.tvToolbarTitle);
         titleRes = R.string.notifications;
         break;
      // An unknown id leaves the content fragment and the toolbar as they were.
      default:
         ((DrawerLayout)this.findCachedView(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
         return;
      }

      titleView.setText(this.getString(titleRes));
      ImageView logoView = (ImageView)this.findCachedView(R.id.ivToolbarLogo);
      logoView.setVisibility(View.GONE);
      ImageView searchView = (ImageView)this.findCachedView(R.id.ivSearch);
      searchView.setVisibility(View.GONE);
      ((DrawerLayout)this.findCachedView(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
   }

   private final void replaceContentFragment(Fragment fragment) {
      // Every section is placed into R.id.frameContainer through this one call.
      DialogUtils.addFragment(this, R.id.frameContainer, fragment, false);
   }

   /**
    * Static entry used by the profile observer's update callback.
    */
   public static final void onProfileUpdated(MainActivity activity) {
      activity.bindProfileHeader();
   }

   private final void unregisterProfileObserver() {
      if(this.profileObserver != null) {
         NotificationCenter notificationCenter = NotificationCenter.Companion.getInstance();
         notificationCenter.removeObserver("UPDATE_PROFILE", this.profileObserver);
         // Clearing the field lets a later registerProfileObserver add a fresh observer.
         this.profileObserver = null;
      }

   }

   /**
    * Static entry reached from the confirm action of the logout dialog.
    */
   public static final void onLogoutConfirmed(MainActivity activity) {
      activity.performLogout();
   }

   private final void bindProfileHeader() {
      // With no stored profile, the header keeps whatever it showed before.
      ProfileResponse profile = PreferenceHelper.Companion.getInstance().getProfile();
      if(profile != null) {
         View headerChild = ((NavigationView)this.findCachedView(R.id.nav_view)).getHeaderView(0).findViewById(R.id.ivProfilePic);
         ImageView profilePic = (ImageView)headerChild;
         // String concatenation gives Glide a String even when getImage returns null; the avatar
         // drawable serves as both placeholder and error image, and the result is cropped to a
         // circle.
         Glide.with(this).load("" + profile.getImage()).apply(new RequestOptions().placeholder(R.drawable.ic_avatar).error(R.drawable.ic_avatar).circleCrop()).into(profilePic);
         headerChild = ((NavigationView)this.findCachedView(R.id.nav_view)).getHeaderView(0).findViewById(R.id.tvUserName);
         TextView userName = (TextView)headerChild;
         Locale locale = Locale.ENGLISH;
         Object[] nameParts = new Object[]{profile.getFirstName(), profile.getLastName()};
         // Joins the names with one space using English formatting, e.g. "Ann" and "Lee" give "Ann
         // Lee".
         String fullName = String.format(locale, "%s %s", Arrays.copyOf(nameParts, nameParts.length));
         userName.setText(fullName);
      }

   }

   /**
    * Each callback ends in logoutToLogin, so the local session is cleared and the login screen
    * shown whether the server call succeeds, comes back empty, fails, has no connection or is
    * rejected as unauthorized.
    */
   private final void performLogout() {
      WebAPIManager.Companion.newInstance().logout(new RemoteCallback() {
         public void onLogoutResponse(ResponseBody body) {
            MainActivity.this.logoutToLogin();
         }

         @Override
         public void onEmptyResponse() {
            MainActivity.this.logoutToLogin();
         }

         @Override
         public void onFailed(Throwable throwable) {
            MainActivity.this.logoutToLogin();
         }

         @Override
         public void onInternetFailed() {
            MainActivity.this.logoutToLogin();
         }

         @Override
         public void onSuccess(Object response) {
            // Success is cast to ResponseBody and routed through onLogoutResponse.
            this.onLogoutResponse((ResponseBody)response);
         }

         @Override
         public void onUnauthorized(Throwable throwable) {
            MainActivity.this.logoutToLogin();
         }
      });
   }

   /**
    * Same lazy lookup as in BaseActivity, but stored in this class's own map; a null result is
    * stored yet counts as a miss and is looked up again.
    */
   @Override
   public View findCachedView(int viewId) {
      if(this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View cached = (View)this.viewCache.get(viewId);
      View view = cached;
      if(cached == null) {
         view = this.findViewById(viewId);
         this.viewCache.put(viewId, view);
      }

      return view;
   }

   @Override
   public void onBackPressed() {
      // When isDrawerOpen(GravityCompat.START) holds for the drawer, back only calls closeDrawer(GravityCompat.START) and the activity stays.
      // Otherwise the default back handling runs.
      if(((DrawerLayout)this.findCachedView(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START)) {
         ((DrawerLayout)this.findCachedView(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
      } else {
         super.onBackPressed();
      }

   }

   @Override
   public void onClick(View view) {
      Integer viewId;
      if(view != null) {
         // A null view gives a null id, so only a click on tvLogout opens the dialog.
         viewId = Integer.valueOf(view.getId());
      } else {
         viewId = null;
      }

      if(viewId != null && viewId.intValue() == R.id.tvLogout) {
         String message = this.getString(R.string.logout_message);
         String positive = this.getString(R.string.yes);
         String negative = this.getString(R.string.no);
         // Confirming dismisses the dialog and then starts the remote logout; cancelling only
         // dismisses it.
         DialogUtils.showConfirmDialog(this, this, message, positive, negative, new ConfirmListener() {
            @Override
            public void onConfirm() {
               DialogUtils.dismissConfirmDialog(MainActivity.this);
               MainActivity.onLogoutConfirmed(MainActivity.this);
            }

            @Override
            public void onCancel() {
               DialogUtils.dismissConfirmDialog(MainActivity.this);
            }
         });
      }

   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The layout must be set before any findCachedView call, since lookups before it find no
      // views.
      this.setContentView(R.layout.activity_main);
      this.setSupportActionBar((Toolbar)this.findCachedView(R.id.toolbar));
      ActionBar actionBar = this.getSupportActionBar();
      if(actionBar != null) {
         // The action bar's own title is blanked; section titles are shown in tvToolbarTitle
         // instead.
         actionBar.setTitle("");
      }

      this.registerProfileObserver();
      ((NavigationView)this.findCachedView(R.id.nav_view)).setNavigationItemSelectedListener(this);
      // The feed is the starting section.
      this.showSection(R.id.nav_feed);
      NavigationView navView = (NavigationView)this.findCachedView(R.id.nav_view);
      // Marks the first drawer menu entry as checked for the initial selection.
      navView.getMenu().getItem(0).setChecked(true);
      navView = (NavigationView)this.findCachedView(R.id.nav_view);
      MenuItem firstItem = navView.getMenu().getItem(0);
      firstItem.setChecked(true);
      ((TextView)this.findCachedView(R.id.tvLogout)).setOnClickListener(this);
      ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, (DrawerLayout)this.findCachedView(R.id.drawer_layout), (Toolbar)this.findCachedView(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
         // drawer callback: hides the soft keyboard
         @Override
         public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            GeneralUtils.Companion.getInstance().hideKeyboard(MainActivity.this);
         }
      };
      ((DrawerLayout)this.findCachedView(R.id.drawer_layout)).addDrawerListener(drawerToggle);
      // Brings the toggle's indicator in line with the drawer's current open state.
      drawerToggle.syncState();
      // Fills the header now; later changes arrive through the profile observer.
      this.bindProfileHeader();
      View header = ((NavigationView)this.findCachedView(R.id.nav_view)).getHeaderView(0).findViewById(R.id.llHeader);
      ((LinearLayout)header).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Same isDrawerOpen/closeDrawer pair as onBackPressed, run before leaving for the profile screen.
            if(((DrawerLayout)MainActivity.this.findCachedView(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START)) {
               ((DrawerLayout)MainActivity.this.findCachedView(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
            }

            ProfileResponse profile = PreferenceHelper.Companion.getInstance().getProfile();
            // The profile id is passed as text, e.g. 42 becomes "42"; with no stored profile,
            // String.valueOf receives null and passes "null".
            ProfileQuestionActivity.Companion.start(MainActivity.this, "PROFILE_TYPE_MY", String.valueOf(profile != null ? Integer.valueOf(profile.getId()) : null));
         }
      });
      ((ImageView)this.findCachedView(R.id.ivSearch)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // Search opens with an empty string argument.
            GlobalSearchActivity.SearchNavigator.start(MainActivity.this, "");
         }
      });
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // The observer holds a reference to this activity, so leaving it registered with
      // NotificationCenter would keep calling into a destroyed screen.
      this.unregisterProfileObserver();
   }

   @Override
   public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
      // Returning false leaves every editor action unhandled here.
      return false;
   }

   @Override
   public boolean onNavigationItemSelected(MenuItem item) {
      // Returning true marks the tapped item as selected in the drawer.
      this.showSection(item.getItemId());
      return true;
   }

   public static final class Companion {
      private Companion() {
      }

      public final Intent createIntent(Context context) {
         // NEW_TASK with CLEAR_TASK empties any existing task, so MainActivity starts as its only
         // activity.
         Intent intent = new Intent(context, MainActivity.class);
         // NEW_TASK | CLEAR_TOP | CLEAR_TASK
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
         return intent;
      }
   }
}
