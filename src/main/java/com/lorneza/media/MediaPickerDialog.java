package com.lorneza.media;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorneza.R;
import com.lorneza.permission.PermissionHelper;

import java.util.List;

/**
 * What the image and the video pickers share: their arguments, the camera or gallery chooser
 * (capture_dialogue) and the permission flow of PermissionHelper before the camera or the gallery
 * opens. chooseOption 0 shows the chooser, 1 goes straight to the camera, 2 straight to the gallery.
 */
public abstract class MediaPickerDialog extends DialogFragment implements View.OnClickListener, PermissionHelper.PermissionCallbacks {

	private static final int CAMERA_PERMISSION_REQUEST = 736;
	private static final int STORAGE_PERMISSION_REQUEST = 998;

	int requestCode = 0;
	int chooseOption = 0;

	/**
	 * The "intial_name" key is spelled the same way where it is read back, so the keys must stay
	 * in step.
	 */
	static Bundle arguments(int requestCode, String initialName, int chooseOption) {
		Bundle bundle = new Bundle();
		bundle.putInt("picker_request_code", requestCode);
		bundle.putString("intial_name", initialName);
		bundle.putInt("CHOOSE_OPTION", chooseOption);
		return bundle;
	}

	/** The chooser's title. */
	abstract int titleRes();

	/** Opens the gallery, storage permission granted. */
	abstract void pickFromGallery();

	/** Opens the camera, camera and storage permissions granted. */
	abstract void capture();

	public void showDialog(FragmentManager manager) {
		show(manager, "ImagePickerDialog");
	}

	/**
	 * Allows state loss because this runs from compression callbacks and activity results, which
	 * may arrive after the state is saved; a plain dismiss would throw then.
	 */
	void dismissDialog() {
		dismissAllowingStateLoss();
	}

	/**
	 * Needs both read and write storage. If either is missing, the result comes back through
	 * onPermissionsGranted with STORAGE_PERMISSION_REQUEST.
	 */
	public void requestGalleryPermission() {
		String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

		if (!PermissionHelper.hasPermissions(getContext(), perms)) {
			PermissionHelper.showRationaleDialog(this, getResources().getString(R.string.permission_for_storage), STORAGE_PERMISSION_REQUEST, perms);
		} else pickFromGallery();
	}

	/**
	 * Needs camera and write storage; if either is missing, the result comes back with
	 * CAMERA_PERMISSION_REQUEST.
	 */
	public void requestCameraPermission() {
		String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

		if (!PermissionHelper.hasPermissions(getContext(), perms)) {
			PermissionHelper.showRationaleDialog(this, getResources().getString(R.string.permission_for_storage), CAMERA_PERMISSION_REQUEST, perms);
		} else capture();
	}

	@Override
	public void onAllPermissionsGranted() {
		dismissDialog();
	}

	/** An empty list does nothing and leaves the dialog open. */
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		switch (requestCode) {
			case CAMERA_PERMISSION_REQUEST:
				if (perms.size() > 0) capture();
				break;
			case STORAGE_PERMISSION_REQUEST:
				if (perms.size() > 0) pickFromGallery();
				break;
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		dismissDialog();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.tv_gallery:
				requestGalleryPermission();
				break;
			case R.id.tv_camera:
				requestCameraPermission();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, requestCode and chooseOption stay 0 and the chooser is shown.
		if (getArguments() != null) {
			requestCode = getArguments().getInt("picker_request_code", 0);
			chooseOption = getArguments().getInt("CHOOSE_OPTION");
		}

		// 1: straight to camera, 2: straight to gallery, 0: show the chooser
		if (chooseOption == 1) {
			requestCameraPermission();
		} else if (chooseOption == 2) {
			requestGalleryPermission();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.capture_dialogue, container);
		LinearLayout llMain = rootView.findViewById(R.id.llDialogMain);
		// With a preset option the chooser stays hidden; the dialog then only hosts the permission
		// and activity results.
		llMain.setVisibility(chooseOption == 0 ? View.VISIBLE : View.GONE);
		return rootView;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		v.findViewById(R.id.tv_gallery).setOnClickListener(this);
		v.findViewById(R.id.tv_camera).setOnClickListener(this);
		((TextView) v.findViewById(R.id.tv_title)).setText(titleRes());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Results go to PermissionHelper with this dialog as the callback target.
		PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}
}
