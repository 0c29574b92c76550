/*
 * Base for the app's activities: views are looked up by id through a lazily created map so
 * repeated lookups skip findViewById. Logout clears the stored session and replaces the task with
 * the login screen, and the toolbar home item is routed to back handling.
 */
package com.lorneza.ui;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.lorneza.util2.PreferenceHelper;
import com.lorneza.ui.login.LoginActivity;

import java.util.HashMap;

public abstract class BaseActivity extends AppCompatActivity {
   private HashMap viewCache;

   public View findCachedView(int viewId) {
      if(this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      // A null lookup result is stored but reads as a miss, so it is searched again.
      View cached = (View)this.viewCache.get(viewId);
      View view = cached;
      if(cached == null) {
         view = this.findViewById(viewId);
         this.viewCache.put(viewId, view);
      }

      return view;
   }

   public final void logoutToLogin() {
      PreferenceHelper.Companion.getInstance().clearSession();
      this.startActivity(LoginActivity.launcher.createClearTaskIntent(this));
      this.finish();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if(item != null && item.getItemId() == android.R.id.home) {
         this.onBackPressed();
      }

      return super.onOptionsItemSelected(item);
   }
}
