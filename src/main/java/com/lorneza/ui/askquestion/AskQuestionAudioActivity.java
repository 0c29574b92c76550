/*
 * Lets the user attach audio to a question, either by picking an mp3 file or by recording from the
 * microphone, then previewing it in an ExoPlayer view before moving on. Every button click goes
 * through onClick. The mode field decides which button reflects playback, and playState decides
 * whether a press plays, pauses or stops recording. Picking and recording first pass a request
 * code through checkPermissionAndRun or the PermissionHelper callbacks, and a picked file comes
 * back through onActivityResult. The QuestionUpload draft is shared with AppClass: it is read in
 * onCreate and handed back in submitQuestion before AskQuestionDetailActivity opens.
 */
package com.lorneza.ui.askquestion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;

import kotlin.text.StringsKt;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.Player;
import com.lorneza.R;
import com.lorneza.permission.PermissionHelper;
import com.lorneza.media.MediaHelper;
import com.lorneza.media.StorageManager;
import com.lorneza.player.PlayerManager;
import com.lorneza.retrofit.QuestionUpload;
import com.lorneza.ui.AppClass;
import com.lorneza.ui.BaseActivity;
import com.lorneza.util.DialogUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Acts as both the click listener for its own buttons and the receiver of permission results, and
 * both paths lead to pickAudioFile or startRecording.
 */
public final class AskQuestionAudioActivity extends BaseActivity implements View.OnClickListener, PermissionHelper.PermissionCallbacks {
   /**
    * Only builds the explicit Intent that launches this screen.
    */
   public static final AskQuestionAudioCompanion Companion = new AskQuestionAudioCompanion();
   /**
    * Non-null only while a recording is being set up or running; stopRecording sets it back to
    * null, so a repeated stop skips stop() and release().
    */
   private MediaRecorder mediaRecorder;
   // 1 = picked audio file, 2 = recorded audio
   private int mode;
   /**
    * Created in setupViews. Its inner ExoPlayer is built lazily by playAudio and released by
    * resetPlayback, so the next playAudio builds a fresh player and listener.
    */
   private PlayerManager audioPlayer;
   /**
    * Shared draft from AppClass; playAudio, onActivityResult and startRecording call it without a
    * null check, so it must be set by then.
    */
   private QuestionUpload questionUpload;
   /**
    * Created on first use by findCachedView and maps a view id to the view found for it.
    */
   private HashMap viewCache;
   /**
    * Passed to startActivityForResult and matched again in onActivityResult.
    */
   private final int requestPickAudio;
   /**
    * Used with requestRecordPermission to tell, after a permission grant, whether to open the
    * picker or start recording.
    */
   private final int requestPickPermission;
   private final int requestRecordPermission;
   /**
    * Audio played by the record-side button: the new file's path after startRecording, or the
    * existing URL when editing.
    */
   private String audioPath;
   // 1 = playing, 2 = stopped/paused, 3 = recording
   private int playState;

   /**
    * The request codes 1, 2 and 3 are distinct, which lets onActivityResult and
    * onPermissionsGranted tell their callers apart.
    */
   public AskQuestionAudioActivity() {
      this.requestPickAudio = 1;
      this.requestPickPermission = 2;
      this.requestRecordPermission = 3;
      this.audioPath = "";
      this.playState = 1;
   }

   public final PlayerManager getAudioPlayer() {
      return this.audioPlayer;
   }

   public final int getMode() {
      return this.mode;
   }

   /**
    * Called from the player listener, which runs outside this class's body.
    */
   public final void setPlayState(int playState) {
      this.playState = playState;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_ask_question_audio);
      // Fetched before setupViews, which reads its action type.
      this.questionUpload = AppClass.Companion.getInstance().getQuestionUpload();
      this.setSupportActionBar((Toolbar)this.findViewById(R.id.toolbar));
      ActionBar actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
      }

      actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         actionBar.setDisplayShowHomeEnabled(true);
      }

      ((AppCompatTextView)this.findCachedView(R.id.tvToolbarTitle)).setText(this.getString(R.string.ask_a_question));
      ((AppCompatTextView)this.findCachedView(R.id.tvToolbarStep)).setText(Html.fromHtml(this.getString(R.string.steps, "2", "4")));
      // Runs after setContentView because it looks up views by id.
      this.setupViews();
   }

   /**
    * Attaches this activity to five buttons. In EDIT mode with a non-blank audio URL, it shows the
    * record button labelled play and copies the URL into audioPath, so that button plays the
    * existing audio.
    */
   private final void setupViews() {
      AppCompatTextView nextButton = (AppCompatTextView)this.findCachedView(R.id.btnNext);
      View.OnClickListener listener = this;
      nextButton.setOnClickListener(listener);
      ((AppCompatTextView)this.findCachedView(R.id.btnGallaryAudio)).setOnClickListener(listener);
      ((AppCompatTextView)this.findCachedView(R.id.btnStartUploadAudio)).setOnClickListener(listener);
      ((AppCompatTextView)this.findCachedView(R.id.btnStartRecordAudio)).setOnClickListener(listener);
      ((AppCompatTextView)this.findCachedView(R.id.btnRecordAudio)).setOnClickListener(listener);
      // The manager exists from here on, but no ExoPlayer exists until playAudio runs.
      this.audioPlayer = new PlayerManager(this);
      QuestionUpload upload = this.questionUpload;
      // Exact, case-sensitive match; a null upload or null action type compares false.
      if (StringsKt.equals(upload != null ? upload.getActionType() : null, "EDIT", false)) {
         upload = this.questionUpload;
         CharSequence audioUrl = upload != null ? upload.getAudioUrl() : null;
         if (audioUrl != null && !StringsKt.isBlank(audioUrl)) {
            ((AppCompatTextView)this.findCachedView(R.id.btnStartRecordAudio)).setText(this.getString(R.string.play));
            AppCompatTextView recordButton = (AppCompatTextView)this.findCachedView(R.id.btnStartRecordAudio);
            recordButton.setVisibility(View.VISIBLE);
            // Prefixing "" makes audioPath the URL's string form, for example "x.mp3" stays
            // "x.mp3".
            StringBuilder builder = new StringBuilder().append("");
            QuestionUpload current = this.questionUpload;
            this.audioPath = builder.append(current != null ? current.getAudioUrl() : null).toString();
         }
      }

   }

   /**
    * Sets media type 2, builds the player only when none exists, and then starts it. The path is
    * used only when the player is built, so while a player is alive a different path is ignored
    * and the same media restarts.
    */
   private final void playAudio(String path) {
      Log.v("AskQuestion", "playNew " + path);
      this.questionUpload.setMediaType(2);
      PlayerManager player = this.audioPlayer;
      if ((player != null ? player.getPlayer() : null) == null) {
         this.audioPlayer.initializePlayer(this, (PlayerView)this.findCachedView(R.id.playerViewAudio), path);
         player = this.audioPlayer;
         if (player != null) {
            SimpleExoPlayer exoPlayer = player.getPlayer();
            if (exoPlayer != null) {
               // Added once per player built, because it is only attached inside the branch that
               // creates the player.
               exoPlayer.addListener(new Player.EventListener() {
                  @Override
                  public void onPlayerError(ExoPlaybackException error) {
                     DialogUtils.showMessage(AskQuestionAudioActivity.this, String.valueOf(error != null ? error.getMessage() : null));
                     Log.v("onPlayerError", String.valueOf(error != null ? error.getMessage() : null));
                  }

                  @Override
                  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                     AskQuestionAudioActivity activity = AskQuestionAudioActivity.this;
                     // Keeps the manager's play-when-ready flag in step with the player's.
                     activity.getAudioPlayer().setPlayWhenReady(playWhenReady);
                     // Example: in mode 2, reaching STATE_READY while playing sets state 1 and
                     // relabels btnStartRecordAudio to the pause string.
                     if (playWhenReady && playbackState == Player.STATE_READY) {
                        activity.setPlayState(1);
                        if (activity.getMode() == 1) {
                           ((AppCompatTextView)activity.findCachedView(R.id.btnStartUploadAudio)).setText(activity.getString(R.string.paush));
                           AppCompatTextView uploadButton = (AppCompatTextView)activity.findCachedView(R.id.btnStartUploadAudio);
                           uploadButton.setVisibility(View.VISIBLE);
                        } else if (activity.getMode() == 2) {
                           ((AppCompatTextView)activity.findCachedView(R.id.btnStartRecordAudio)).setText(activity.getString(R.string.paush));
                           AppCompatTextView recordButton = (AppCompatTextView)activity.findCachedView(R.id.btnStartRecordAudio);
                           recordButton.setVisibility(View.VISIBLE);
                        }
                     }

                     // At the end of the track, the current mode's button returns to play and
                     // state 2, so the next press plays again.
                     if (playbackState == Player.STATE_ENDED) {
                        if (activity.getMode() == 1) {
                           activity.setPlayState(2);
                           ((AppCompatTextView)activity.findCachedView(R.id.btnStartUploadAudio)).setText(activity.getString(R.string.play));
                           AppCompatTextView uploadButton = (AppCompatTextView)activity.findCachedView(R.id.btnStartUploadAudio);
                           uploadButton.setVisibility(View.VISIBLE);
                        } else if (activity.getMode() == 2) {
                           activity.setPlayState(2);
                           ((AppCompatTextView)activity.findCachedView(R.id.btnStartRecordAudio)).setText(activity.getString(R.string.play));
                           AppCompatTextView recordButton = (AppCompatTextView)activity.findCachedView(R.id.btnStartRecordAudio);
                           recordButton.setVisibility(View.VISIBLE);
                        }

                        PlayerManager manager = activity.getAudioPlayer();
                        if (manager != null) {
                           manager.stop();
                        }
                     }

                     // Forwards to the interface's default implementation after the screen is
                     // updated.
                     Player.EventListener.super.onPlayerStateChanged(playWhenReady, playbackState);
                  }
               });
            }
         }
      }

      player = this.audioPlayer;
      if (player != null) {
         player.startPlayer();
      }

   }

   /**
    * Requires all three permissions. If any is missing, a rationale dialog carries requestCode,
    * and the action resumes in onPermissionsGranted. Otherwise the action runs at once. A code
    * other than 2 or 3 does nothing when permissions are held.
    */
   private final void checkPermissionAndRun(int requestCode) {
      if (!PermissionHelper.hasPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"})) {
         PermissionHelper.showRationaleDialog(this, this.getResources().getString(R.string.permission_for_storage), requestCode, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"});
      } else if (requestCode == this.requestPickPermission) {
         this.pickAudioFile();
      } else if (requestCode == this.requestRecordPermission) {
         this.startRecording();
      }

   }

   /**
    * Left empty; the requested action runs from onPermissionsGranted, which also receives the
    * request code.
    */
   @Override
   public void onAllPermissionsGranted() {
   }

   @Override
   public void onPermissionsGranted(int requestCode, List<String> perms) {
      if (requestCode == this.requestRecordPermission) {
         this.startRecording();
      } else if (requestCode == this.requestPickPermission) {
         this.pickAudioFile();
      }

   }

   /**
    * Nothing runs on denial; buttons stay as onClick left them.
    */
   @Override
   public void onPermissionsDenied(int requestCode, List<String> perms) {
   }

   /**
    * Stops any recording first, so the recorder is stopped and released before the draft is handed
    * on. A non-blank audio URL comes from a picked file, from startRecording after start()
    * succeeds, or from an existing question being edited. Without one, only a message is shown.
    */
   private final void submitQuestion() {
      this.stopRecording();
      ((AppCompatTextView)this.findCachedView(R.id.btnStartRecordAudio)).setText(this.getString(R.string.play));
      QuestionUpload upload = this.questionUpload;
      CharSequence audioUrl = upload != null ? upload.getAudioUrl() : null;
      if (audioUrl != null && !StringsKt.isBlank(audioUrl)) {
         this.questionUpload.setMediaType(2);
         AppClass app = AppClass.Companion.getInstance();
         app.setQuestionUpload(this.questionUpload);
         AskQuestionDetailActivity.Companion.start(this);
      } else {
         String message = this.getString(R.string.select_or_record_audio);
         DialogUtils.showMessage(this, message);
      }

   }

   private final void pickAudioFile() {
      // GET_CONTENT with type audio/mpeg limits the picker to mp3 files; the choice returns to
      // onActivityResult with requestPickAudio.
      Intent intent = new Intent("android.intent.action.GET_CONTENT");
      intent.setType("audio/mpeg");
      this.startActivityForResult(intent, this.requestPickAudio);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // A cancelled picker or any other request code falls through to super.
      if (resultCode == Activity.RESULT_OK && requestCode == this.requestPickAudio) {
         data.getData().toString();
         Context context = this;
         MediaHelper.getRealPathFromUri(context, data.getData());
         this.questionUpload.setAudioUrl(MediaHelper.getRealPathFromUri(context, data.getData()));
         MediaHelper mediaHelper = MediaHelper.getInstance();
         String fileName = mediaHelper.getFileName(this.questionUpload.getAudioUrl());
         ((AppCompatTextView)this.findCachedView(R.id.tvFileName)).setText(fileName);
         String actionType = this.questionUpload.getActionType();
         Boolean isEdit;
         if (actionType != null) {
            isEdit = actionType.equals("EDIT");
         } else {
            isEdit = null;
         }

         // Boolean.TRUE.equals treats a null action type as not editing.
         if (Boolean.TRUE.equals(isEdit)) {
            // remember the previously uploaded audio so it gets deleted on save
            CharSequence deleteMediaIds = this.questionUpload.getDeleteMediaIds();
            QuestionUpload upload = this.questionUpload;
            String ids;
            // Example: with no delete list and audio media id 15, the list becomes "15"; with an
            // existing "7", it becomes "7,15".
            if (deleteMediaIds == null || StringsKt.isBlank(deleteMediaIds)) {
               ids = String.valueOf(this.questionUpload.getAudioMediaId());
            } else {
               StringBuilder builder = new StringBuilder();
               builder = builder.append(this.questionUpload.getDeleteMediaIds()).append(',');
               ids = builder.append(this.questionUpload.getAudioMediaId()).toString();
            }

            upload.setDeleteMediaIds(ids);
            // Zeroing the id marks that the draft no longer points at the old uploaded audio.
            this.questionUpload.setAudioMediaId(0);
         }

         // Shows the upload button as play for previewing; playState is not changed here.
         AppCompatTextView uploadButton = (AppCompatTextView)this.findCachedView(R.id.btnStartUploadAudio);
         uploadButton.setVisibility(View.VISIBLE);
         ((AppCompatTextView)this.findCachedView(R.id.btnStartUploadAudio)).setText(this.getString(R.string.play));
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   private final void startRecording() {
      AppCompatTextView recordButton = (AppCompatTextView)this.findCachedView(R.id.btnStartRecordAudio);
      recordButton.setVisibility(View.VISIBLE);
      ((AppCompatTextView)this.findCachedView(R.id.btnStartRecordAudio)).setText(this.getString(R.string.stop));
      // State 3 makes the next press on the record button call stopRecording instead of playing.
      this.playState = 3;
      // The directory must exist before the recorder opens its output file.
      StorageManager.getInstance().createAppDirectory();
      // Example: a recording started at millis 1000 is written to audiosPath + "/REC_1000.mp3", so
      // every recording gets a new file.
      this.audioPath = StorageManager.audiosPath + "/REC_" + System.currentTimeMillis() + ".mp3";
      String actionType = this.questionUpload.getActionType();
      Boolean isEdit;
      if (actionType != null) {
         isEdit = actionType.equals("EDIT");
      } else {
         isEdit = null;
      }

      // Same bookkeeping as for a picked file: the old media id is queued for deletion and
      // cleared.
      if (Boolean.TRUE.equals(isEdit)) {
         // remember the previously uploaded audio so it gets deleted on save
         CharSequence deleteMediaIds = this.questionUpload.getDeleteMediaIds();
         QuestionUpload upload = this.questionUpload;
         String ids;
         if (deleteMediaIds == null || StringsKt.isBlank(deleteMediaIds)) {
            ids = String.valueOf(this.questionUpload.getAudioMediaId());
         } else {
            StringBuilder builder = new StringBuilder();
            builder = builder.append(this.questionUpload.getDeleteMediaIds()).append(',');
            ids = builder.append(this.questionUpload.getAudioMediaId()).toString();
         }

         upload.setDeleteMediaIds(ids);
         this.questionUpload.setAudioMediaId(0);
      }

      // A new recorder each time; stopRecording released and cleared the previous one.
      this.mediaRecorder = new MediaRecorder();
      // MediaRecorder needs the source set before the format, and the format before the output
      // file and encoder. Otherwise it throws IllegalStateException.
      this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      this.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      MediaRecorder recorder = this.mediaRecorder;
      if (recorder != null) {
         recorder.setOutputFile(this.audioPath);
      }

      // The bit rate is in bits per second: 256 kbps.
      this.mediaRecorder.setAudioEncodingBitRate(256000);
      this.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

      try {
         // The chronometer is reset to now and started before prepare(), so the timer counts from
         // zero for this recording.
         Chronometer chronometer = (Chronometer)this.findCachedView(R.id.chronometer);
         if (chronometer != null) {
            chronometer.setBase(SystemClock.elapsedRealtime());
         }

         chronometer = (Chronometer)this.findCachedView(R.id.chronometer);
         if (chronometer != null) {
            chronometer.start();
         }

         // prepare() must come after every setter and before start(). An exception from either
         // call ends in the toast below, with the recorder released and the chronometer stopped.
         this.mediaRecorder.prepare();
         this.mediaRecorder.start();
         // The upload's URL points at the new file once recording has started, so submitQuestion
         // accepts it from then on.
         this.questionUpload.setAudioUrl(this.audioPath);
      } catch (Exception e) {
         this.stopRecording();
         DialogUtils.showMessage(this, "prepare() failed");
      }

   }

   /**
    * Sets state 2 and the play label even when nothing is recording; with a null recorder, only
    * the chronometer is also touched.
    */
   private final void stopRecording() {
      this.playState = 2;
      ((AppCompatTextView)this.findCachedView(R.id.btnStartRecordAudio)).setText(this.getString(R.string.play));

      try {
         Chronometer chronometer = (Chronometer)this.findCachedView(R.id.chronometer);
         if (chronometer != null) {
            chronometer.stop();
         }

         MediaRecorder recorder = this.mediaRecorder;
         if (recorder != null) {
            // stop() must come before release(). Exceptions from either are caught, so onPause and
            // submitQuestion never fail here; a failed stop() still releases the recorder below.
            recorder.stop();
         }

         recorder = this.mediaRecorder;
         if (recorder != null) {
            recorder.release();
         }

         // Cleared so a later call does not stop or release the same recorder again.
         this.mediaRecorder = null;
      } catch (Exception e) {
         e.printStackTrace();
         // Reached when stop() throws; the recorder is still released and cleared.
         if (this.mediaRecorder != null) {
            this.mediaRecorder.release();
            this.mediaRecorder = null;
         }
      }

   }

   /**
    * Dispatches on the view id; a null view yields a null id, which matches no branch.
    */
   @Override
   public void onClick(View view) {
      Integer id;
      if (view != null) {
         id = view.getId();
      } else {
         id = null;
      }

      if (id != null && id == R.id.btnNext) {
         // Playback is stopped and the player released before submitQuestion stops the recorder
         // and leaves the screen.
         this.resetPlayback();
         this.submitQuestion();
      } else if (id != null && id == R.id.btnGallaryAudio) {
         // Switching to a file stops any recording, shows the record option again, and resets the
         // timer and playback before mode 1 and the picker flow.
         this.stopRecording();
         AppCompatTextView recordAudioButton = (AppCompatTextView)this.findCachedView(R.id.btnRecordAudio);
         recordAudioButton.setVisibility(View.VISIBLE);
         Chronometer chronometer = (Chronometer)this.findCachedView(R.id.chronometer);
         if (chronometer != null) {
            chronometer.setBase(SystemClock.elapsedRealtime());
         }

         this.resetPlayback();
         this.mode = 1;
         AppCompatTextView recordButton = (AppCompatTextView)this.findCachedView(R.id.btnStartRecordAudio);
         recordButton.setVisibility(View.GONE);
         int requestCode = this.requestPickPermission;
         this.checkPermissionAndRun(requestCode);
      } else if (id != null && id == R.id.btnRecordAudio) {
         ((AppCompatTextView)this.findCachedView(R.id.tvFileName)).setText("");
         this.resetPlayback();
         if (PermissionHelper.hasPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"})) {
            AppCompatTextView recordAudioButton = (AppCompatTextView)this.findCachedView(R.id.btnRecordAudio);
            recordAudioButton.setVisibility(View.GONE);
         }

         // Mode 2 makes the player listener and resetPlayback update the record-side button.
         this.mode = 2;
         AppCompatTextView uploadButton = (AppCompatTextView)this.findCachedView(R.id.btnStartUploadAudio);
         uploadButton.setVisibility(View.GONE);
         int requestCode = this.requestRecordPermission;
         this.checkPermissionAndRun(requestCode);
      } else if (id != null && id == R.id.btnStartUploadAudio) {
         // Toggle for the picked file: state 1 stops and shows play, state 2 shows pause and plays
         // the audio URL, and state 3 is ignored.
         if (this.playState == 1) {
            ((AppCompatTextView)this.findCachedView(R.id.btnStartUploadAudio)).setText(this.getString(R.string.play));
            this.playState = 2;
            PlayerManager player = this.audioPlayer;
            if (player == null) {
               return;
            }

            player.stop();
            return;
         }

         if (this.playState != 2) {
            return;
         }

         ((AppCompatTextView)this.findCachedView(R.id.btnStartUploadAudio)).setText(this.getString(R.string.paush));
         this.playState = 1;
         String path = this.questionUpload.getAudioUrl();
         this.playAudio(path);
      } else if (id != null && id == R.id.btnStartRecordAudio) {
         // Toggle for the recording: state 1 stops playback, state 3 ends the recording, and state
         // 2 plays audioPath.
         AppCompatTextView recordAudioButton = (AppCompatTextView)this.findCachedView(R.id.btnRecordAudio);
         recordAudioButton.setVisibility(View.VISIBLE);
         if (this.playState == 1) {
            ((AppCompatTextView)this.findCachedView(R.id.btnStartRecordAudio)).setText(this.getString(R.string.play));
            this.playState = 2;
            PlayerManager player = this.audioPlayer;
            if (player == null) {
               return;
            }

            player.stop();
            return;
         }

         if (this.playState != 2) {
            if (this.playState == 3) {
               this.stopRecording();
               ((AppCompatTextView)this.findCachedView(R.id.btnStartRecordAudio)).setText(this.getString(R.string.play));
            }

            return;
         }

         ((AppCompatTextView)this.findCachedView(R.id.btnStartRecordAudio)).setText(this.getString(R.string.paush));
         this.playState = 1;
         this.playAudio(this.audioPath);
      }

   }

   @Override
   protected void onPause() {
      // Stops playback and any recording when the screen loses focus, so the recorder and player
      // are freed.
      super.onPause();
      this.resetPlayback();
      this.stopRecording();
   }

   /**
    * Relabels only the current mode's button. With mode 0, before a choice is made, it only stops
    * and releases the player. Releasing makes the next playAudio build a new player.
    */
   public final void resetPlayback() {
      if (this.mode == 1) {
         this.playState = 2;
         ((AppCompatTextView)this.findCachedView(R.id.btnStartUploadAudio)).setText(this.getString(R.string.play));
      } else if (this.mode == 2) {
         this.playState = 2;
         ((AppCompatTextView)this.findCachedView(R.id.btnStartRecordAudio)).setText(this.getString(R.string.play));
      }

      PlayerManager player = this.audioPlayer;
      if (player != null) {
         player.stop();
      }

      player = this.audioPlayer;
      if (player != null) {
         player.releasePlayer();
      }

   }

   /**
    * A lookup that finds no view stores null, and a null entry looks the same as a missing key, so
    * that id is searched again on every call.
    */
   public View findCachedView(int viewId) {
      if (this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View)this.viewCache.get(viewId);
      if (view == null) {
         view = this.findViewById(viewId);
         this.viewCache.put(viewId, view);
      }

      return view;
   }

   /**
    * The private constructor keeps Companion as the single instance; createIntent builds an
    * explicit Intent for this activity.
    */
   public static final class AskQuestionAudioCompanion {
      private AskQuestionAudioCompanion() {
      }

      public final Intent createIntent(Context context) {
         return new Intent(context, AskQuestionAudioActivity.class);
      }
   }
}
