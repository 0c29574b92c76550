package com.lorneza.media;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorneza.R;
import com.lorneza.permission.PermissionHelper;
import com.lorneza.util2.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Image counterpart of ImagePickerDialog2: takes a photo with the camera or picks images from the
 * gallery and hands their local file paths to a Callback2. chooseOption 0 shows the chooser, 1 goes
 * straight to the camera, 2 to a single gallery pick and 3 to a gallery pick of up to maxCount
 * images. The callback is the one given to setCallback, else the host activity or the parent
 * fragment that implements Callback2.
 */
public class ImagePickerDialog extends DialogFragment implements View.OnClickListener, PermissionHelper.PermissionCallbacks {

	private static final int CAMERA_PERMISSION_REQUEST = 736;
	private static final int STORAGE_PERMISSION_REQUEST = 998;
	private static final int CAPTURE_IMAGE_REQUEST = 923;
	private static final int PICK_IMAGE_REQUEST = 874;

	private Callback2 callback;
	int requestCode = 0;
	private int chooseOption = 0;
	private int maxCount = 0;

	public static ImagePickerDialog newInstance(int requestCode, String initialName, int chooseOption, int maxCount) {
		Bundle bundle = new Bundle();
		bundle.putInt("picker_request_code", requestCode);
		bundle.putString("intial_name", initialName);
		bundle.putInt("CHOOSE_OPTION", chooseOption);
		bundle.putInt("MAX_COUNT", maxCount);

		ImagePickerDialog fragment = new ImagePickerDialog();
		fragment.setArguments(bundle);
		return fragment;
	}

	public void setCallback(Callback2 callback) {
		this.callback = callback;
	}

	public void showDialog(FragmentManager manager) {
		show(manager, "ImagePickerDialog");
	}

	private void dismissDialog() {
		dismissAllowingStateLoss();
	}

	private void notifyCancel() {
		if (callback != null) callback.onPickerCancel();
	}

	private void pickFromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		if (chooseOption == 3) {
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		startActivityForResult(intent, PICK_IMAGE_REQUEST);
	}

	/**
	 * The target path is kept in MediaHelper while the camera runs: the result carries no data.
	 */
	private void captureImage() {
		File storageDir = new File(StoragePaths.getInstance().imagesDir);
		if (!storageDir.exists()) {
			MediaHelper.ensureImageDirectory();
		}
		String imageName = MediaHelper.createImageName(getArguments().getString("intial_name", ""));
		File imageFile = new File(storageDir, imageName);
		MediaHelper.getInstance().setCurrentPath(imageFile.getAbsolutePath());

		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", imageFile) : Uri.fromFile(imageFile)));
		captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(captureIntent, CAPTURE_IMAGE_REQUEST);
	}

	public void requestGalleryPermission() {
		String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

		if (!PermissionHelper.hasPermissions(getContext(), perms)) {
			PermissionHelper.showRationaleDialog(this, getResources().getString(R.string.permission_for_storage), STORAGE_PERMISSION_REQUEST, perms);
		} else pickFromGallery();
	}

	public void requestCameraPermission() {
		String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

		if (!PermissionHelper.hasPermissions(getContext(), perms)) {
			PermissionHelper.showRationaleDialog(this, getResources().getString(R.string.permission_for_storage), CAMERA_PERMISSION_REQUEST, perms);
		} else captureImage();
	}

	@Override
	public void onAllPermissionsGranted() {
		dismissDialog();
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		switch (requestCode) {
			case CAMERA_PERMISSION_REQUEST:
				if (perms.size() > 0) captureImage();
				break;
			case STORAGE_PERMISSION_REQUEST:
				if (perms.size() > 0) pickFromGallery();
				break;
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		notifyCancel();
		dismissDialog();
	}

	/**
	 * Gallery picks are resolved to local paths; with several images only the first maxCount are
	 * kept. A single pick, or a camera shot, goes to onImageSelected, a multiple pick to
	 * onImagesSelected.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || callback == null) {
			notifyCancel();
			dismissDialog();
			return;
		}
		switch (requestCode) {
			case PICK_IMAGE_REQUEST:
				ArrayList<String> paths = new ArrayList<>();
				ClipData clipData = data == null ? null : data.getClipData();
				if (clipData != null) {
					int count = clipData.getItemCount();
					if (chooseOption == 3 && maxCount > 0 && count > maxCount) {
						Toast.makeText(getContext(), getString(R.string.image_limit_message, String.valueOf(maxCount)), Toast.LENGTH_SHORT).show();
						count = maxCount;
					}
					for (int i = 0; i < count; i++) {
						String path = MediaHelper.getRealPathFromUri(getActivity(), clipData.getItemAt(i).getUri());
						if (path != null) paths.add(path);
					}
				} else if (data != null && data.getData() != null) {
					String path = MediaHelper.getRealPathFromUri(getActivity(), data.getData());
					if (path != null) paths.add(path);
				}
				if (paths.isEmpty()) {
					Toast.makeText(getActivity(), getString(R.string.err_image_not_in_storage), Toast.LENGTH_LONG).show();
					notifyCancel();
				} else if (chooseOption == 3) {
					callback.onImagesSelected(this.requestCode, paths);
				} else {
					String path = paths.get(0);
					callback.onImageSelected(this.requestCode, path, MediaHelper.getInstance().getFileName(path));
				}
				break;
			case CAPTURE_IMAGE_REQUEST:
				String path = MediaHelper.getInstance().getCurrentPath();
				MediaHelper.getInstance().refreshGallery(getActivity());
				if (path != null && new File(path).exists()) {
					callback.onImageSelected(this.requestCode, path, MediaHelper.getInstance().getFileName(path));
				} else {
					notifyCancel();
				}
				break;
		}
		dismissDialog();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (callback == null) {
			if (context instanceof Callback2) {
				callback = (Callback2) context;
			} else if (getParentFragment() instanceof Callback2) {
				callback = (Callback2) getParentFragment();
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		notifyCancel();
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
		if (getArguments() != null) {
			requestCode = getArguments().getInt("picker_request_code", 0);
			chooseOption = getArguments().getInt("CHOOSE_OPTION");
			maxCount = getArguments().getInt("MAX_COUNT");
		}

		if (chooseOption == 1) {
			requestCameraPermission();
		} else if (chooseOption == 2 || chooseOption == 3) {
			requestGalleryPermission();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.capture_dialogue, container);
		LinearLayout llMain = rootView.findViewById(R.id.llDialogMain);
		llMain.setVisibility(chooseOption == 0 ? View.VISIBLE : View.GONE);
		return rootView;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		TextView galleryOption = v.findViewById(R.id.tv_gallery);
		TextView cameraOption = v.findViewById(R.id.tv_camera);
		galleryOption.setOnClickListener(this);
		cameraOption.setOnClickListener(this);
		((TextView) v.findViewById(R.id.tv_title)).setText(R.string.select_image);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callback = null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	/**
	 * requestCode is the value given to newInstance; paths are local files.
	 */
	public interface Callback2 {
		void onPickerCancel();

		void onImageSelected(int requestCode, String path, String fileName);

		void onImagesSelected(int requestCode, ArrayList<String> paths);
	}
}
