/*
 * Dialog that lets the user pick a gallery video or record one, checks it, and compresses it if
 * needed before handing a file path to the host. pickFromGallery or capture start an activity, and
 * onActivityResult handles the result. A picked video first gets a duration check; a recorded one
 * gets its path rebuilt from the MediaHelper singleton. Both then go through processVideoPath,
 * which either passes the file on or starts asynchronous compression whose callbacks end in
 * onVideoReady or onVideoRejected and dismissDialog. capture must run before a 922 result, because
 * that branch reads the current path that capture stored.
 */
package com.lorneza.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lorneza.R;
import com.vincent.videocompressor.VideoCompress;

import java.io.File;
import java.net.URISyntaxException;

public class  ImagePickerDialog2 extends MediaPickerDialog {

	/**
	 * Compression callbacks can arrive after onDetach has set this to null, which is why each
	 * callback checks it first.
	 */
	private ImagePickerListener listener;

	/**
	 * chooseOption follows the mapping in MediaPickerDialog.onCreate.
	 */
	public static ImagePickerDialog2 newInstance(int requestCode, String initialName, int chooseOption) {
		ImagePickerDialog2 fragment = new ImagePickerDialog2();
		// capture and onActivityResult later read the initial name under the key "intial_name",
		// defaulting to an empty string.
		fragment.setArguments(arguments(requestCode, initialName, chooseOption));
		return fragment;
	}

	@Override
	int titleRes() {
		return R.string.select_video;
	}

	/**
	 * Routes a local video by the value getFileSize returns: non-empty path and size above 0, then
	 * above 15 * 1024 goes to compression and otherwise straight to the listener. Above 50 * 1024
	 * uses medium compression; for example, 20 * 1024 falls between the bounds and uses low
	 * compression. Any exception is only printed, so the dialog stays open.
	 */
	private void processVideoPath(String mediaTempPath)
	{

		try
		{
			Log.d("debug", "Video path " + mediaTempPath);

			if (!TextUtils.isEmpty(mediaTempPath))
			{
				Log.v("ImagePickerDialog", "videoSize original: " + com.lorneza.media.MediaHelper.getInstance().getFileSize(mediaTempPath) / 1024);

				if (com.lorneza.media.MediaHelper.getInstance().getFileSize(mediaTempPath)>0)
				{
					// The compressed output goes to this temporary path; if StorageManager gives
					// an empty one, only a toast is shown.
					String mediaTempDestUrl = com.lorneza.media.StorageManager.getInstance().getTempVideoPath();

					if (TextUtils.isEmpty(mediaTempPath) || TextUtils.isEmpty(mediaTempDestUrl)) {
						Toast.makeText(getContext(), getString(R.string.path_not_found), Toast.LENGTH_SHORT).show();
						return;
					}
					// Only videos above this size are compressed
					if (com.lorneza.media.MediaHelper.getInstance().getFileSize(mediaTempPath) > 15 * 1024)
					{
						if (com.lorneza.media.MediaHelper.getInstance().getFileSize(mediaTempPath) > 50 * 1024)
						{
							compressVideoMedium(mediaTempPath, mediaTempDestUrl);
						} else if (com.lorneza.media.MediaHelper.getInstance().getFileSize(mediaTempPath) <= 50 * 1024)
						{
							compressVideoSmall(mediaTempPath, mediaTempDestUrl);
						}
					} else{
						// Small files skip compression and the original path is passed on;
						// requestCode here is the dialog's inherited field, not an activity-result
						// code.
						listener.onVideoReady(requestCode, mediaTempPath);
						dismissDialog();
					}
				}
				else {Toast.makeText(getContext(), getString(R.string.failed_to_select_video), Toast.LENGTH_SHORT).show();
					Log.v("ImagePickerDialog", "onActivityResult: size " + com.lorneza.media.MediaHelper.getInstance().getFileSize(mediaTempPath) + " MB");
				}
			} else{
				Toast.makeText(getContext(), getString(R.string.failed_to_select_video), Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void compressVideoMedium(String mediaTempPath, String mediaTempDestUrl) {
		Log.v("VideoCompressInt", "compressVideoMed"+mediaTempPath+"/"+mediaTempDestUrl);
		// Compression runs asynchronously; the callbacks relay start and progress to the listener
		// and decide the outcome on success or failure.
		VideoCompress.compressVideoMedium(mediaTempPath, mediaTempDestUrl , new VideoCompress.CompressListener() {
			@Override
			public void onStart() {
				if (listener == null) return; // the dialog was closed meanwhile
				listener.onCompressionStarted();
			}

			@Override
			public void onProgress(float percent) {
				if (listener == null) return; // the dialog was closed meanwhile
				// Progress is shown with two decimals after the compressing_video text, e.g. 37.5
				// becomes "37.50%"; String.format uses the default locale, so the separator may
				// differ.
				listener.onProgress(getString(R.string.compressing_video)+" "+String.format("%.2f", percent) + "%");
				Log.v("ImagePickerDialog", "onProgress: "+getString(R.string.compressing_video)+" "+String.format("%.2f", percent) + "%");
			}

			@Override
			public void onSuccess() {
				if (listener == null) return; // the dialog was closed meanwhile
				String sizeInMb = com.lorneza.media.MediaHelper.getInstance().getFileSize(mediaTempDestUrl) / 1024 + " MB";
				// The output is checked again against the same 50 * 1024 bound that the too-large
				// message reports as 50; a larger result is rejected even though compression
				// succeeded.
				if (com.lorneza.media.MediaHelper.getInstance().getFileSize(mediaTempDestUrl) <= 50 * 1024) {
					listener.onVideoReady(requestCode, mediaTempDestUrl);
					dismissDialog();
				} else {listener.onVideoRejected();
					dismissDialog();
					Toast.makeText(getContext(), getString(R.string.video_size_too_large_message, String.valueOf(50)), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFail() {
				if (listener == null) return; // the dialog was closed meanwhile
				listener.onVideoRejected();
				dismissDialog();
				Toast.makeText(getContext(), getString(R.string.failed_to_compress), Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void compressVideoSmall(String mediaTempPath, String mediaTempDestUrl) {
		Log.v("VideoCompressInt", "compressVideoMed"+mediaTempPath+"/"+mediaTempDestUrl);
		// Same callback handling as compressVideoMedium; only the library call, compressVideoLow,
		// differs.
		VideoCompress.compressVideoLow(mediaTempPath, mediaTempDestUrl , new VideoCompress.CompressListener() {
			@Override
			public void onStart() {
				if (listener == null) return; // the dialog was closed meanwhile
				listener.onCompressionStarted();
			}

			@Override
			public void onProgress(float percent) {
				if (listener == null) return; // the dialog was closed meanwhile
				listener.onProgress(getString(R.string.compressing_video)+" "+String.format("%.2f", percent) + "%");
				Log.v("ImagePickerDialog", "onProgress: "+getString(R.string.compressing_video)+" "+String.format("%.2f", percent) + "%");
			}

			@Override
			public void onSuccess() {
				if (listener == null) return; // the dialog was closed meanwhile
				String sizeInMb = com.lorneza.media.MediaHelper.getInstance().getFileSize(mediaTempDestUrl) / 1024 + " MB";
				if (com.lorneza.media.MediaHelper.getInstance().getFileSize(mediaTempDestUrl) <= 50 * 1024) {
					listener.onVideoReady(requestCode, mediaTempDestUrl);
					dismissDialog();
				} else {listener.onVideoRejected();
					dismissDialog();
					Toast.makeText(getContext(), getString(R.string.video_size_too_large_message, String.valueOf(50)), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFail() {
				if (listener == null) return; // the dialog was closed meanwhile
				listener.onVideoRejected();
				dismissDialog();
				Toast.makeText(getContext(), getString(R.string.failed_to_compress), Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	void pickFromGallery() {
		com.lorneza.media.MediaHelper.reset();

		Intent intent;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		} else intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.INTERNAL_CONTENT_URI);

		// setType clears any data URI set before it, and setAction replaces ACTION_PICK, so the
		// launched intent is ACTION_GET_CONTENT for video/mp4.
		intent.setType("video/mp4");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.putExtra("return-data", true);
		// 873: pick video request
		startActivityForResult(intent, 873);
	}

	@Override
	void capture() {
		File storageDir = new File(com.lorneza.media.StorageManager.videoDirectory);
		if (!storageDir.exists())
		{
			// A failed mkdirs only calls MediaHelper.reset(); capture still continues with the
			// same path.
			if (!storageDir.mkdirs()) com.lorneza.media.MediaHelper.reset();
		}
		String videoName = com.lorneza.media.MediaHelper.getVideoFileName(getArguments().getString("intial_name", ""));
		String videoPath = storageDir.getPath() + File.separator + videoName;
		File videoFile = new File(videoPath);
		// This absolute path is read back from the singleton when the 922 result arrives.
		com.lorneza.media.MediaHelper.getInstance().setCurrentPath(videoFile.getAbsolutePath());

		Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		videoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N? FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", videoFile) : Uri.fromFile(videoFile)));
		// The 59-second limit matches the duration check applied to gallery picks.
		videoCaptureIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 59);
		// 922: capture video request
		startActivityForResult(videoCaptureIntent, 922);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any result other than RESULT_OK, such as a cancel, just closes the dialog.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode) {
				case 873:
					// imageName is used only as a null check; the video itself is located through
					// getPathFromIntent.
					String imageName = com.lorneza.media.MediaHelper.createImageName(getArguments().getString("intial_name", ""));
					try {
						if (imageName != null) {
							try {
								String selectedVideoPath =com.lorneza.media.MediaHelper.getInstance().getPathFromIntent(getActivity(),data);

								if (!TextUtils.isEmpty(selectedVideoPath))
								{
									MediaMetadataRetriever retriever = new MediaMetadataRetriever();
									retriever.setDataSource(getContext(), Uri.parse(selectedVideoPath));

									String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
									// If the duration metadata is missing, parseLong throws and
									// the outer catch only prints the stack trace.
									long timeInMillisec = Long.parseLong(time);
									Log.v("ImagePickerDialog", "onVideoSelected Time : " + timeInMillisec / 1000 + " Second");

									retriever.release();
									// The check uses integer seconds: 59999 ms gives 59 and
									// passes, while 60000 ms gives 60 and is rejected.
									if (timeInMillisec / 1000 > 59)
									{
										Toast.makeText(getContext(), getString(R.string.maximum_video_time_size, String.valueOf(59)), Toast.LENGTH_SHORT).show();
										dismissDialog();
									} else processVideoPath(selectedVideoPath);
								} else	Toast.makeText(getActivity(), getString(R.string.failed_to_select_video), Toast.LENGTH_LONG).show();

							} catch (URISyntaxException e) {
								e.printStackTrace();
							}
						} else	Toast.makeText(getActivity(), getString(R.string.err_image_not_in_storage), Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case 922:
					// Keeps only the file name from the stored path, e.g. ".../clip.mp4" gives
					// "clip.mp4", then rebuilds it under StorageManager.videoDirectory with "/".
					String fileName = com.lorneza.media.MediaHelper.getInstance().getCurrentPath().substring(com.lorneza.media.MediaHelper.getInstance().getCurrentPath().lastIndexOf("/") + 1);
					com.lorneza.media.MediaHelper.getInstance().refreshGallery(getActivity());
					processVideoPath(com.lorneza.media.StorageManager.videoDirectory +"/" + fileName);
					break;
			}
		}else dismissDialog();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		Object object = context;

		// The listener comes from the host context first, then from the parent fragment; if
		// neither implements ImagePickerListener, attaching fails with a RuntimeException.
		if (!(context instanceof ImagePickerListener))
		{
			if (getParentFragment() instanceof ImagePickerListener)
			{
				object = getParentFragment();
			} else throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}

		listener = (ImagePickerListener) object;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The dialog is also dismissed when its view is destroyed.
		dismissDialog();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		listener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public interface ImagePickerListener {
		void onVideoReady(int requestCode, String mediaTempPath);
		void onVideoRejected();
		void onCompressionStarted();
		void onProgress(String progress);
	}
}
