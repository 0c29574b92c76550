/*
 * Base for the app's fragments: views found under the fragment's root view are cached, and that
 * cache is dropped when the view hierarchy is destroyed. Logout clears the stored session, opens
 * the login screen with a clear-task intent built from the fragment's context and finishes the
 * host activity.
 */
package com.lorneza.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lorneza.util2.PreferenceHelper;
import com.lorneza.ui.login.LoginActivity;

import java.util.HashMap;

public abstract class BaseFragment extends Fragment {
   private HashMap viewCache;

   public View findCachedView(int viewId) {
      if(this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View cached = (View)this.viewCache.get(viewId);
      View view = cached;
      if(cached == null) {
         View root = this.getView();
         // Before onCreateView or after onDestroyView there is no root, so null is returned and
         // nothing is cached.
         if(root == null) {
            return null;
         }

         view = root.findViewById(viewId);
         this.viewCache.put(viewId, view);
      }

      return view;
   }

   public final void logoutAndRedirect() {
      PreferenceHelper.Companion.getInstance().clearSession();
      LoginActivity.LoginLauncher launcher = LoginActivity.launcher;
      Context context = this.requireContext();
      this.startActivity(launcher.createClearTaskIntent(context));
      this.requireActivity().finish();
   }

   /**
    * The support library of this project has no Fragment.requireView: the root view, which must
    * exist.
    */
   public final View requireView() {
      View view = this.getView();
      if(view == null) {
         throw new IllegalStateException("Fragment " + this + " did not return a View from onCreateView() or this was called before onCreateView().");
      }
      return view;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Without this, views from the destroyed hierarchy would be returned after the view is
      // recreated.
      this.clearViewCache();
   }

   public void clearViewCache() {
      if(this.viewCache != null) {
         this.viewCache.clear();
      }

   }
}
