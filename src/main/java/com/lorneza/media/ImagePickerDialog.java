package com.lorneza.media;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.lorneza.R;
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
public class ImagePickerDialog extends MediaPickerDialog {

	private static final int CAPTURE_IMAGE_REQUEST = 923;
	private static final int PICK_IMAGE_REQUEST = 874;

	private Callback2 callback;
	private int maxCount = 0;

	public static ImagePickerDialog newInstance(int requestCode, String initialName, int chooseOption, int maxCount) {
		Bundle bundle = arguments(requestCode, initialName, chooseOption);
		bundle.putInt("MAX_COUNT", maxCount);

		ImagePickerDialog fragment = new ImagePickerDialog();
		fragment.setArguments(bundle);
		return fragment;
	}

	public void setCallback(Callback2 callback) {
		this.callback = callback;
	}

	private void notifyCancel() {
		if (callback != null) callback.onPickerCancel();
	}

	@Override
	int titleRes() {
		return R.string.select_image;
	}

	@Override
	void pickFromGallery() {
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
	@Override
	void capture() {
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

	/** Option 3 picks up to MAX_COUNT images from the gallery. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) maxCount = getArguments().getInt("MAX_COUNT");
		if (chooseOption == 3) requestGalleryPermission();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callback = null;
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
