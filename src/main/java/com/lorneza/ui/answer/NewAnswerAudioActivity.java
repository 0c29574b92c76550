/*
 * Lets the user attach an audio answer as the second of four steps: either pick an audio/mpeg file
 * through a GET_CONTENT picker or record from the microphone, preview it through the
 * ExoPlayer-backed PlayerManager, then go on to the free-text step. The shared AnswerUpload taken
 * from AppClass carries the audio URL, the media type and, when editing, the list of media ids to
 * delete. A tap on a source button first runs a permission check, and the grant callback resumes
 * the pick or record action by its request code. playState (1 playing, 2 paused or stopped, 3
 * recording) and sourceMode (1 picked file, 2 recording) decide what each tap and each player
 * event does to the button texts. An observer on the ANSWER_POST_SUCCESSFULLY notification is
 * added in onCreate and removed in onDestroy, and it closes the screen.
 */
package com.lorneza.ui.answer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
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
import android.widget.ImageView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.lorneza.R;
import com.lorneza.util2.NotificationCenter;
import com.lorneza.permission.PermissionHelper;
import com.lorneza.media.MediaHelper;
import com.lorneza.media.StorageManager;
import com.lorneza.player.PlayerManager;
import com.lorneza.retrofit.AnswerUpload;
import com.lorneza.ui.AppClass;
import com.lorneza.ui.BaseActivity;
import com.lorneza.util.DialogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Receives clicks from the five buttons wired in setupViews, and PermissionHelper callbacks for
 * its own request codes 2 and 3.
 */
public final class NewAnswerAudioActivity extends BaseActivity implements View.OnClickListener, PermissionHelper.PermissionCallbacks {
   /**
    * Request code for the audio picker; onActivityResult acts only on results with this code.
    */
   private static final int pickAudioRequestCode = 1;
   /**
    * Permission request code that leads to pickAudioFile once storage and microphone access are
    * held.
    */
   private static final int pickPermissionRequestCode = 2;
   /**
    * Permission request code that leads to startRecording once storage and microphone access are
    * held.
    */
   private static final int recordPermissionRequestCode = 3;
   /**
    * playState value for paused or stopped playback, in which the active button reads play;
    * playState 1 means playing and 3 means recording.
    */
   private static final int playBtnStatePause = 2;
   /**
    * Holder of createIntent, reached by other code as NewAnswerAudioActivity.Companion.
    */
   public static final NewAnswerAudioActivity.Launcher Companion = new NewAnswerAudioActivity.Launcher((DefaultConstructorMarker)null);
   /**
    * View lookups by id, filled lazily by findCachedView.
    */
   private HashMap viewCache;
   private AnswerUpload answerUpload;
   /**
    * Non-null only from startRecording until stopRecording releases it.
    */
   private MediaRecorder recorder;
   /**
    * File that the record-mode play button plays: the new recording's path, or in edit mode the
    * existing audio URL set by setupViews.
    */
   private String audioPath = "";
   /**
    * Created once in setupViews; its ExoPlayer instance is created on demand in playAudio.
    */
   private PlayerManager audioPlayer;
   /**
    * Non-null while registered with NotificationCenter, which keeps register and unregister from
    * running twice.
    */
   private Observer resultObserver;
   private int playState = 1;
   /**
    * Stays 0 until a source button is tapped; it becomes 1 after the gallery button and 2 after
    * the record button. Player events and resetPlaybackUi only update the button for modes 1 and
    * 2, so while it is 0 they change no button text.
    */
   private int sourceMode;

   /**
    * Returns the view for an id from viewCache and calls findViewById only on a miss. A null
    * result is stored too, but because get then returns null again, the next call repeats the
    * lookup.
    */
   public View findCachedView(int viewId) {
      if(this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View)this.viewCache.get(viewId);
      if(view == null) {
         view = this.findViewById(viewId);
         this.viewCache.put(viewId, view);
      }

      return view;
   }

   /**
    * Stores the picked file's real path as the upload's audio URL, shows its file name, and in
    * edit mode queues the old audio for deletion.
    */
   @Override
   protected void onActivityResult( int requestCode,  int resultCode,  Intent data) {
      // Only results for the audio pick request are handled here.
      if(resultCode == Activity.RESULT_OK && requestCode == pickAudioRequestCode) {
         Context context = this;
         MediaHelper.getRealPathFromUri(context, data.getData());
         // MediaHelper turns the content Uri into a file path; playback and goToNextStep later
         // read this path from the upload.
         this.answerUpload.setAudioUrl(MediaHelper.getRealPathFromUri(context, data.getData()));
         String fileName = MediaHelper.getInstance().getFileName(this.answerUpload.getAudioUrl());
         Intrinsics.checkExpressionValueIsNotNull(fileName, "MediaHelper.getInstance(…(answerUpload!!.audioUrl)");
         ((AppCompatTextView)this.findCachedView(R.id.tvFileName)).setText(fileName);
         String actionType = this.answerUpload.getActionType();
         Boolean isEdit;
         if(actionType != null) {
            isEdit = Boolean.valueOf(actionType.equals("EDIT"));
         } else {
            isEdit = null;
         }

         // An absent action type counts as a new answer.
         if(isEdit == null) {
            isEdit = Boolean.FALSE;
         }

         // In edit mode the media id of the audio being replaced is appended to the
         // comma-separated list of ids to delete, then set to 0. For example, deleteMediaIds "12"
         // and audioMediaId 34 give "12,34"; a null or blank list gives "34".
         if(isEdit.booleanValue()) {
            AnswerUpload upload;
            String deleteMediaIds;
            if(this.answerUpload.getDeleteMediaIds() == null || StringsKt.isBlank(this.answerUpload.getDeleteMediaIds())) {
               upload = this.answerUpload;
               deleteMediaIds = String.valueOf(this.answerUpload.getAudioMediaId());
            } else {
               upload = this.answerUpload;
               deleteMediaIds = this.answerUpload.getDeleteMediaIds() + ',' + this.answerUpload.getAudioMediaId();
            }

            upload.setDeleteMediaIds(deleteMediaIds);
            this.answerUpload.setAudioMediaId(0);
         }

         // The upload button is shown labelled play, so the picked file can be previewed from the
         // upload branch of onClick.
         AppCompatTextView uploadButton = (AppCompatTextView)this.findCachedView(R.id.btnStartUploadAudio);
         Intrinsics.checkExpressionValueIsNotNull(uploadButton, "btnStartUploadAudio");
         uploadButton.setVisibility(View.VISIBLE);
         ((AppCompatTextView)this.findCachedView(R.id.btnStartUploadAudio)).setText(this.getString(R.string.play));
      }

      // Every result is passed on to the base class, whether or not it was handled here.
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Dispatches by view id. btnNext validates and advances, the two source buttons reset playback
    * and run a permission check, and the two play buttons toggle between playing and stopped
    * according to playState. A null view or any other id returns without effect.
    */
   @Override
   public void onClick( View v) {
      Integer viewId;
      if(v != null) {
         viewId = Integer.valueOf(v.getId());
      } else {
         viewId = null;
      }

      int requestCode;
      if(viewId == null || viewId.intValue() != R.id.btnNext) {
         if(viewId == null || viewId.intValue() != R.id.btnGallaryAudio) {
            if(viewId == null || viewId.intValue() != R.id.btnRecordAudio) {
               if(viewId == null || viewId.intValue() != R.id.btnStartUploadAudio) {
                  if(viewId == null || viewId.intValue() != R.id.btnStartRecordAudio) {
                     return;
                  }

                  // Record-mode play button. The record button is shown again and the file name
                  // cleared, so a new recording can be started from here.
                  AppCompatTextView recordButton = (AppCompatTextView)this.findCachedView(R.id.btnRecordAudio);
                  Intrinsics.checkExpressionValueIsNotNull(recordButton, "btnRecordAudio");
                  recordButton.setVisibility(View.VISIBLE);
                  ((AppCompatTextView)this.findCachedView(R.id.tvFileName)).setText("");
                  String path;
                  // While playing, a tap stops the player and shows play.
                  if(this.playState == 1) {
                     ((AppCompatTextView)this.findCachedView(R.id.btnStartRecordAudio)).setText(this.getString(R.string.play));
                     this.playState = playBtnStatePause;
                     PlayerManager player = this.audioPlayer;
                     if(player != null) {
                        player.stop();
                        return;
                     }

                     return;
                  }

                  // While stopped, a tap plays the file at audioPath, which startRecording or, in
                  // edit mode, setupViews has set.
                  if(this.playState == playBtnStatePause) {
                     ((AppCompatTextView)this.findCachedView(R.id.btnStartRecordAudio)).setText(this.getString(R.string.paush));
                     this.playState = 1;
                     path = this.audioPath;
                     this.playAudio(path);
                     return;
                  }

                  // While recording, a tap finishes the recording; stopRecording itself already
                  // sets playState to 2.
                  if(this.playState == 3) {
                     this.stopRecording();
                     ((AppCompatTextView)this.findCachedView(R.id.btnStartRecordAudio)).setText(this.getString(R.string.play));
                     return;
                  }
               } else {
                  String path;
                  // Upload-mode play button: the same toggle, but the played path is the upload's
                  // audio URL that onActivityResult stored.
                  if(this.playState == 1) {
                     ((AppCompatTextView)this.findCachedView(R.id.btnStartUploadAudio)).setText(this.getString(R.string.play));
                     this.playState = playBtnStatePause;
                     PlayerManager player = this.audioPlayer;
                     if(player != null) {
                        player.stop();
                        return;
                     }

                     return;
                  }

                  if(this.playState == playBtnStatePause) {
                     ((AppCompatTextView)this.findCachedView(R.id.btnStartUploadAudio)).setText(this.getString(R.string.paush));
                     this.playState = 1;
                     path = this.answerUpload.getAudioUrl();
                     // throwNpe raises an exception when the upload has no audio URL yet.
                     if(path == null) {
                        Intrinsics.throwNpe();
                     }

                     this.playAudio(path);
                     return;
                  }
               }

               // Reached when playState is 3 in the upload branch, where the tap has no effect.
               return;
            }

            ((AppCompatTextView)this.findCachedView(R.id.tvFileName)).setText("");
            this.resetPlaybackUi();
            // With the permissions already held, the record button is hidden at once; otherwise
            // startRecording hides it after the grant.
            if(PermissionHelper.hasPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"})) {
               AppCompatTextView recordButton = (AppCompatTextView)this.findCachedView(R.id.btnRecordAudio);
               Intrinsics.checkExpressionValueIsNotNull(recordButton, "btnRecordAudio");
               recordButton.setVisibility(View.GONE);
            }

            this.sourceMode = 2;
            AppCompatTextView uploadButton = (AppCompatTextView)this.findCachedView(R.id.btnStartUploadAudio);
            Intrinsics.checkExpressionValueIsNotNull(uploadButton, "btnStartUploadAudio");
            uploadButton.setVisibility(View.GONE);
            requestCode = recordPermissionRequestCode;
         } else {
            // Gallery button: stops playback, resets the chronometer to zero and hides the
            // record-mode play button before the picker is requested.
            this.resetPlaybackUi();
            AppCompatTextView recordButton = (AppCompatTextView)this.findCachedView(R.id.btnRecordAudio);
            Intrinsics.checkExpressionValueIsNotNull(recordButton, "btnRecordAudio");
            recordButton.setVisibility(View.VISIBLE);
            ((Chronometer)this.findCachedView(R.id.chronometer)).stop();
            ((Chronometer)this.findCachedView(R.id.chronometer)).setBase(SystemClock.elapsedRealtime());
            this.sourceMode = 1;
            AppCompatTextView startRecordButton = (AppCompatTextView)this.findCachedView(R.id.btnStartRecordAudio);
            Intrinsics.checkExpressionValueIsNotNull(startRecordButton, "btnStartRecordAudio");
            startRecordButton.setVisibility(View.GONE);
            requestCode = pickPermissionRequestCode;
         }

         // Both source buttons share this step; the request code chosen above decides which action
         // follows.
         this.checkPermissionsThen(requestCode);
      } else {
         this.goToNextStep();
      }

   }

   /**
    * Loads the shared upload, sets up the toolbar as step 2 of 4, wires the views and registers
    * the observer that closes the screen after a successful post.
    */
   @Override
   protected void onCreate( Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_new_answer_audio);
      // The same AnswerUpload instance is changed by this screen and written back to AppClass in
      // goToNextStep.
      this.answerUpload = AppClass.Companion.getInstance().getAnswerUpload();
      this.setSupportActionBar((Toolbar)this.findViewById(R.id.toolbar));
      ActionBar actionBar = this.getSupportActionBar();
      if(actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
      }

      actionBar = this.getSupportActionBar();
      if(actionBar != null) {
         actionBar.setDisplayShowHomeEnabled(true);
      }

      ((AppCompatTextView)this.findCachedView(R.id.tvToolbarTitle)).setText(this.getString(R.string.new_answer));
      ((AppCompatTextView)this.findCachedView(R.id.tvToolbarStep)).setText(Html.fromHtml(this.getString(R.string.steps, new Object[]{"2", "4"})));
      this.setupViews();
      ImageView symbolView = (ImageView)this.findCachedView(R.id.ivToolbarSymbol);
      Intrinsics.checkExpressionValueIsNotNull(symbolView, "ivToolbarSymbol");
      symbolView.setVisibility(View.VISIBLE);
      // An answerAs of 1 picks the expert symbol; any other value, or a missing upload, picks the
      // non-expert one.
      Integer answerAs;
      if(this.answerUpload != null) {
         answerAs = this.answerUpload.getAnswerAs();
      } else {
         answerAs = null;
      }

      ((ImageView)this.findCachedView(R.id.ivToolbarSymbol)).setImageResource(answerAs != null && answerAs.intValue() == 1?R.drawable.ic_expert_symbol:R.drawable.ic_non_expert_symbol);
      this.registerResultObserver();
   }

   /**
    * Removes the observer, so NotificationCenter no longer holds a reference to this activity.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      this.unregisterResultObserver();
   }

   /**
    * Leaving the screen stops preview playback and ends any recording in progress, so neither the
    * player nor the recorder keeps running in the background.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.resetPlaybackUi();
      this.stopRecording();
   }

   @Override
   public void onPermissionsDenied( int requestCode,  List<String> perms) {
   }

   /**
    * Runs the action that the rationale dialog asked permission for, matched by its request code.
    */
   @Override
   public void onPermissionsGranted( int requestCode,  List<String> perms) {
      if(requestCode == recordPermissionRequestCode) {
         this.startRecording();
      } else if(requestCode == pickPermissionRequestCode) {
         this.pickAudioFile();
      }

   }

   /**
    * Forwards the system result to PermissionHelper, passing this activity as the target of the
    * PermissionCallbacks methods.
    */
   @Override
   public void onRequestPermissionsResult( int requestCode,  String[] permissions,  int[] grantResults) {
      Intrinsics.checkParameterIsNotNull(permissions, "permissions");
      Intrinsics.checkParameterIsNotNull(grantResults, "grantResults");
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
   }

   @Override
   public void onAllPermissionsGranted() {
   }

   /**
    * Both pick and record need all three permissions: external storage read and write plus audio
    * recording. If any is missing, a rationale dialog is shown with the request code and the
    * action waits for onPermissionsGranted; otherwise the action runs at once.
    */
   private void checkPermissionsThen( int requestCode) {
      if(!PermissionHelper.hasPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"})) {
         PermissionHelper.showRationaleDialog(this, this.getResources().getString(R.string.permission_for_storage), requestCode, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"});
      } else if(requestCode == pickPermissionRequestCode) {
         this.pickAudioFile();
      } else if(requestCode == recordPermissionRequestCode) {
         this.startRecording();
      }

   }

   /**
    * Creates and adds the observer only once; a second call while one is registered does nothing.
    * Any notification under ANSWER_POST_SUCCESSFULLY finishes this activity, whatever its
    * arguments.
    */
   private void registerResultObserver() {
      if(this.resultObserver == null) {
         this.resultObserver = new Observer() {
            @Override
            public final void update(Observable observable, Object arg) {
               NewAnswerAudioActivity.this.finish();
            }
         };
         NotificationCenter notificationCenter = NotificationCenter.Companion.getInstance();
         Observer observer = this.resultObserver;
         if(observer == null) {
            Intrinsics.throwNpe();
         }

         notificationCenter.addObserver("ANSWER_POST_SUCCESSFULLY", observer);
      }

   }

   /**
    * Removes the observer under the same key and clears the field, so registerResultObserver can
    * add a fresh one later.
    */
   private void unregisterResultObserver() {
      if(this.resultObserver != null) {
         NotificationCenter notificationCenter = NotificationCenter.Companion.getInstance();
         Observer observer = this.resultObserver;
         if(observer == null) {
            Intrinsics.throwNpe();
         }

         notificationCenter.removeObserver("ANSWER_POST_SUCCESSFULLY", observer);
         this.resultObserver = null;
      }

   }

   /**
    * Routes all five buttons to onClick and creates the player manager. When an answer that
    * already has audio is being edited, the record-mode play button is shown labelled play,
    * audioPath is set to that audio, and its length is written to the chronometer.
    */
   private void setupViews() {
      ((AppCompatTextView)this.findCachedView(R.id.btnNext)).setOnClickListener(this);
      ((AppCompatTextView)this.findCachedView(R.id.btnGallaryAudio)).setOnClickListener(this);
      ((AppCompatTextView)this.findCachedView(R.id.btnStartUploadAudio)).setOnClickListener(this);
      ((AppCompatTextView)this.findCachedView(R.id.btnStartRecordAudio)).setOnClickListener(this);
      ((AppCompatTextView)this.findCachedView(R.id.btnRecordAudio)).setOnClickListener(this);
      this.audioPlayer = new PlayerManager(this);
      String value = this.answerUpload != null ? this.answerUpload.getActionType() : null;
      // The action type is compared case-sensitively, and a null type does not match.
      if(StringsKt.equals(value, "EDIT", false)) {
         value = this.answerUpload != null ? this.answerUpload.getAudioUrl() : null;
         boolean isEmpty;
         // A null or whitespace-only URL counts as no existing audio.
         if(value != null && !StringsKt.isBlank(value)) {
            isEmpty = false;
         } else {
            isEmpty = true;
         }

         if(!isEmpty) {
            AppCompatTextView startRecordButton = (AppCompatTextView)this.findCachedView(R.id.btnStartRecordAudio);
            Intrinsics.checkExpressionValueIsNotNull(startRecordButton, "btnStartRecordAudio");
            startRecordButton.setVisibility(View.VISIBLE);
            ((AppCompatTextView)this.findCachedView(R.id.btnStartRecordAudio)).setText(this.getString(R.string.play));
            // The concatenation yields a non-null String; the blank check above has already ruled
            // out a null URL.
            value = "" + (this.answerUpload != null ? this.answerUpload.getAudioUrl() : null);
            this.audioPath = value;
            this.setAudioLength();
         }
      }

   }

   /**
    * Reads the duration of the upload's audio and writes it to the chronometer as minutes and
    * seconds. Any failure, such as an unreadable source or a missing duration, is logged and
    * leaves the chronometer text as it was.
    */
   private void setAudioLength() {
      try {
         MediaMetadataRetriever retriever = new MediaMetadataRetriever();
         // This overload of setDataSource takes request headers for a network URL; the empty map
         // sends none.
         retriever.setDataSource(this.answerUpload != null ? this.answerUpload.getAudioUrl() : null, new HashMap());
         // The duration is in milliseconds. For example, 125400 ms gives 125 s and is shown
         // as "2 : 5". Seconds are not zero-padded.
         String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
         Intrinsics.checkExpressionValueIsNotNull(duration, "time");
         int totalSeconds = (int)(Long.parseLong(duration) / 1000);
         int minutes = 0;
         int seconds = totalSeconds;
         // Below 60 seconds the whole value is the seconds part and minutes stays 0; for example,
         // 45 s shows as "0 : 45".
         if(totalSeconds >= 60) {
            minutes = totalSeconds / 60;
            seconds = totalSeconds - 60 * minutes;
         }

         Chronometer chronometer = (Chronometer)this.findCachedView(R.id.chronometer);
         Intrinsics.checkExpressionValueIsNotNull(chronometer, "chronometer");
         chronometer.setText(minutes + " : " + seconds);
      } catch (Exception e) {
         StringBuilder builder = new StringBuilder();
         Log.v("NewAnswerAudio", builder.append("setAudioLength").append(e).toString());
      }

   }

   /**
    * Moves on only when the upload has a non-blank audio URL. It then sets the media type to 2,
    * stores the upload back in AppClass and starts the free-text step. Without audio it shows the
    * select_or_record_audio message and stays on this screen.
    */
   private void goToNextStep() {
      boolean isEmpty;
      String text;
      text = this.answerUpload != null ? this.answerUpload.getAudioUrl() : null;
      if(text != null) {
         isEmpty = StringsKt.isBlank(text);
      } else {
         isEmpty = true;
      }

      if(!isEmpty) {
         AnswerUpload upload = this.answerUpload;
         if(upload == null) {
            Intrinsics.throwNpe();
         }

         upload.setMediaType(2);
         AppClass ac = AppClass.Companion.getInstance();
         AnswerUpload currentUpload = this.answerUpload;
         if(currentUpload == null) {
            Intrinsics.throwNpe();
         }

         ac.setAnswerUpload(currentUpload);
         NewAnswerFreeTextActivity.Companion.start(this);
      } else {
         text = this.getString(R.string.select_or_record_audio);
         Intrinsics.checkExpressionValueIsNotNull(text, "getString(R.string.select_or_record_audio)");
         DialogUtils.showMessage(this, text);
      }

   }

   /**
    * Opens a content picker limited to audio/mpeg; the choice comes back to onActivityResult under
    * pickAudioRequestCode.
    */
   private void pickAudioFile() {
      Intent intent = new Intent("android.intent.action.GET_CONTENT");
      intent.setType("audio/mpeg");
      this.startActivityForResult(intent, pickAudioRequestCode);
   }

   /**
    * Sets the upload's media type to 2, makes sure a player with a state listener exists, then
    * starts playback. The listener keeps playState and the active mode's button text in step with
    * the player: the paush text while playing, and the play text with a stopped player once the
    * track ends.
    */
   private final void playAudio( String path) {
      Log.v("New Answer", "playNew" + " " + path);
      AnswerUpload upload = this.answerUpload;
      if(upload == null) {
         Intrinsics.throwNpe();
      }

      upload.setMediaType(2);
       PlayerManager manager = this.audioPlayer;
       SimpleExoPlayer exoPlayer;
       // A player and its listener are created only when the manager holds none. startPlayer() below
       // runs on every call.
       if((exoPlayer = manager!=null?manager.getPlayer():null) == null) {
           PlayerManager playerManager = this.audioPlayer;
           if(playerManager == null) {
              Intrinsics.throwNpe();
           }

           playerManager.initializePlayer(this, (PlayerView)this.findCachedView(R.id.playerViewAudio), path);
           playerManager = this.audioPlayer;
           if(playerManager != null) {
               exoPlayer = playerManager.getPlayer();
               if(exoPlayer != null) {
                   exoPlayer.addListener(new Player.EventListener() {
                        @Override
                        public void onPlayerError(ExoPlaybackException error) {
                           // Playback errors are shown to the user and logged; playState is not
                           // changed here.
                           DialogUtils.showMessage(NewAnswerAudioActivity.this, String.valueOf(error != null ? error.getMessage() : null));
                           Log.v("onPlayerError", String.valueOf(error != null ? error.getMessage() : null));
                        }

                        @Override
                        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                           PlayerManager player = NewAnswerAudioActivity.this.getAudioPlayer();
                           if(player == null) {
                              Intrinsics.throwNpe();
                           }

                           // Copies the player's playWhenReady flag onto the manager on every
                           // state change.
                           player.setPlayWhenReady(playWhenReady);
                           // Only a ready player that is set to play counts as playing; buffering,
                           // or a ready but paused player, leaves the buttons as they are.
                           if(playWhenReady && playbackState == Player.STATE_READY) {
                              NewAnswerAudioActivity.this.setPlayState(1);
                              AppCompatTextView button;
                              if(NewAnswerAudioActivity.this.getSourceMode() == 1) {
                                 ((AppCompatTextView)NewAnswerAudioActivity.this.findCachedView(R.id.btnStartUploadAudio)).setText(NewAnswerAudioActivity.this.getString(R.string.paush));
                                 button = (AppCompatTextView)NewAnswerAudioActivity.this.findCachedView(R.id.btnStartUploadAudio);
                                 Intrinsics.checkExpressionValueIsNotNull(button, "btnStartUploadAudio");
                                 button.setVisibility(View.VISIBLE);
                              } else if(NewAnswerAudioActivity.this.getSourceMode() == 2) {
                                 ((AppCompatTextView)NewAnswerAudioActivity.this.findCachedView(R.id.btnStartRecordAudio)).setText(NewAnswerAudioActivity.this.getString(R.string.paush));
                                 button = (AppCompatTextView)NewAnswerAudioActivity.this.findCachedView(R.id.btnStartRecordAudio);
                                 Intrinsics.checkExpressionValueIsNotNull(button, "btnStartRecordAudio");
                                 button.setVisibility(View.VISIBLE);
                              }
                           }

                           // At the end of the track the player is stopped, so the next tap, now
                           // in state 2, starts playback again through playAudio.
                           if (playbackState == Player.STATE_ENDED) {
                              AppCompatTextView button;
                              if (NewAnswerAudioActivity.this.getSourceMode() == 1) {
                                 NewAnswerAudioActivity.this.setPlayState(playBtnStatePause);
                                 ((AppCompatTextView)NewAnswerAudioActivity.this.findCachedView(R.id.btnStartUploadAudio)).setText(NewAnswerAudioActivity.this.getString(R.string.play));
                                 button = (AppCompatTextView)NewAnswerAudioActivity.this.findCachedView(R.id.btnStartUploadAudio);
                                 Intrinsics.checkExpressionValueIsNotNull(button, "btnStartUploadAudio");
                                 button.setVisibility(View.VISIBLE);
                              } else if (NewAnswerAudioActivity.this.getSourceMode() == 2) {
                                 NewAnswerAudioActivity.this.setPlayState(playBtnStatePause);
                                 ((AppCompatTextView)NewAnswerAudioActivity.this.findCachedView(R.id.btnStartRecordAudio)).setText(NewAnswerAudioActivity.this.getString(R.string.play));
                                 button = (AppCompatTextView)NewAnswerAudioActivity.this.findCachedView(R.id.btnStartRecordAudio);
                                 Intrinsics.checkExpressionValueIsNotNull(button, "btnStartRecordAudio");
                                 button.setVisibility(View.VISIBLE);
                              }

                              PlayerManager endedPlayer = NewAnswerAudioActivity.this.getAudioPlayer();
                              if(endedPlayer != null) {
                                 endedPlayer.stop();
                              }
                           }

                           // Also runs the interface's default handling for the state change.
                           Player.EventListener.super.onPlayerStateChanged(playWhenReady, playbackState);
                        }
                     });
                  }
               }
         }

      manager = this.audioPlayer;
      if(manager != null) {
         manager.startPlayer();
      }

   }

   /**
    * The player listener in playAudio reads and changes the activity's state through these
    * accessors.
    */
   public final void setPlayState(int playState) {
      this.playState = playState;
   }

   public final int getSourceMode() {
      return this.sourceMode;
   }

   public final PlayerManager getAudioPlayer() {
      return this.audioPlayer;
   }

   /**
    * Puts the active mode's button back to play with playState 2, then pauses and releases the
    * player. It is called before switching source and from onPause; with sourceMode 0 only the
    * player calls run.
    */
   public final void resetPlaybackUi() {
      if(this.sourceMode == 1) {
         this.playState = playBtnStatePause;
         ((AppCompatTextView)this.findCachedView(R.id.btnStartUploadAudio)).setText(this.getString(R.string.play));
      } else if(this.sourceMode == 2) {
         this.playState = playBtnStatePause;
         ((AppCompatTextView)this.findCachedView(R.id.btnStartRecordAudio)).setText(this.getString(R.string.play));
      }

      PlayerManager player = this.audioPlayer;
      if(player != null) {
         player.pausePlayer();
      }

      player = this.audioPlayer;
      if(player != null) {
         player.releasePlayer();
      }

   }

   /**
    * Switches to recording. The record button is hidden, the record-mode button shows stop,
    * playState becomes 3, and the output path becomes audiosPath plus "/REC_", the current time in
    * milliseconds and ".mp3".
    */
   private void startRecording() {
      AppCompatTextView button = (AppCompatTextView)this.findCachedView(R.id.btnRecordAudio);
      Intrinsics.checkExpressionValueIsNotNull(button, "btnRecordAudio");
      button.setVisibility(View.GONE);
      button = (AppCompatTextView)this.findCachedView(R.id.btnStartRecordAudio);
      Intrinsics.checkExpressionValueIsNotNull(button, "btnStartRecordAudio");
      button.setVisibility(View.VISIBLE);
      ((AppCompatTextView)this.findCachedView(R.id.btnStartRecordAudio)).setText(this.getString(R.string.stop));
      this.playState = 3;
      // The app directory is created first, so the recorder can open its output file there.
      StorageManager.getInstance().createAppDirectory();
      StringBuilder builder = new StringBuilder();
      this.audioPath = builder.append(StorageManager.audiosPath).append("/REC_").append(System.currentTimeMillis()).append(".mp3").toString();
      AnswerUpload upload = this.answerUpload;
      if(upload == null) {
         Intrinsics.throwNpe();
      }

      String actionType = this.answerUpload.getActionType();
      Boolean isEdit;
      if(actionType != null) {
         isEdit = Boolean.valueOf(actionType.equals("EDIT"));
      } else {
         isEdit = null;
      }

      if(isEdit == null) {
         isEdit = Boolean.FALSE;
      }

      // In edit mode the id of the replaced audio is queued for deletion in the same way as in
      // onActivityResult.
      if(isEdit.booleanValue()) {
         String deleteMediaIds;
         if(this.answerUpload.getDeleteMediaIds() == null || StringsKt.isBlank(this.answerUpload.getDeleteMediaIds())) {
            upload = this.answerUpload;
            deleteMediaIds = String.valueOf(this.answerUpload.getAudioMediaId());
         } else {
            upload = this.answerUpload;
            deleteMediaIds = this.answerUpload.getDeleteMediaIds() + ',' + this.answerUpload.getAudioMediaId();
         }

         upload.setDeleteMediaIds(deleteMediaIds);
         this.answerUpload.setAudioMediaId(0);
      }

      this.recorder = new MediaRecorder();
      MediaRecorder mediaRecorder = this.recorder;
      if(mediaRecorder == null) {
         Intrinsics.throwNpe();
      }

      // MediaRecorder needs this order: audio source, then output format, then output file and
      // encoder settings, then prepare and start.
      mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      mediaRecorder = this.recorder;
      if(mediaRecorder == null) {
         Intrinsics.throwNpe();
      }

      mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      mediaRecorder = this.recorder;
      if(mediaRecorder != null) {
         mediaRecorder.setOutputFile(this.audioPath);
      }

      mediaRecorder = this.recorder;
      if(mediaRecorder == null) {
         Intrinsics.throwNpe();
      }

      // 256000 bits per second, that is 256 kbps.
      mediaRecorder.setAudioEncodingBitRate(256000);
      mediaRecorder = this.recorder;
      if(mediaRecorder == null) {
         Intrinsics.throwNpe();
      }

      mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

      // The chronometer is reset and started before prepare(). A failure in prepare() or start()
      // stops it and releases the recorder, and the upload keeps its earlier audio.
      try {
         Chronometer chronometer = (Chronometer)this.findCachedView(R.id.chronometer);
         if(chronometer != null) {
            chronometer.setBase(SystemClock.elapsedRealtime());
         }

         chronometer = (Chronometer)this.findCachedView(R.id.chronometer);
         if(chronometer != null) {
            chronometer.start();
         }

         mediaRecorder = this.recorder;
         if(mediaRecorder == null) {
            Intrinsics.throwNpe();
         }

         mediaRecorder.prepare();
         mediaRecorder = this.recorder;
         if(mediaRecorder == null) {
            Intrinsics.throwNpe();
         }

         mediaRecorder.start();
         // The upload takes the new path only once recording has actually started.
         this.answerUpload.setAudioUrl(this.audioPath);
      } catch (Exception e) {
         this.stopRecording();
         DialogUtils.showMessage(this, "prepare() failed");
      }
   }


   /**
    * Ends recording and returns the record-mode button to play with playState 2. It also runs when
    * nothing is recording, from onPause and from the failure path in startRecording; there the
    * null recorder skips stop and release. The field is cleared whether stop succeeds or throws.
    */
   private void stopRecording() {
      this.playState = playBtnStatePause;
      ((AppCompatTextView)this.findCachedView(R.id.btnStartRecordAudio)).setText(this.getString(R.string.play));

      try {
         Chronometer chronometer = (Chronometer)this.findCachedView(R.id.chronometer);
         if(chronometer != null) {
            chronometer.stop();
         }

         MediaRecorder mediaRecorder = this.recorder;
         if(mediaRecorder != null) {
            // stop() throws when no recording is under way or nothing was captured. That is caught
            // and printed, and the recorder is released all the same.
            mediaRecorder.stop();
         }

         mediaRecorder = this.recorder;
         if(mediaRecorder != null) {
            mediaRecorder.release();
         }

         this.recorder = null;
      } catch (Exception e) {
         e.printStackTrace();
         if(this.recorder != null) {
            this.recorder.release();
            this.recorder = null;
         }
      }

   }

     /**
      * Builds explicit intents that open this activity; other code reaches it through the
      * Companion field.
      */
     public static final class Launcher {
      private Launcher() {
      }

      /**
       * The constructor that the Companion field calls; the marker argument is not used.
       */
      public Launcher(DefaultConstructorMarker marker) {
         this();
      }

      /**
       * Throws if context is null. The returned Intent carries no extras, since this screen reads
       * its data from AppClass.
       */
      public final Intent createIntent( Context context) {
         Intrinsics.checkParameterIsNotNull(context, "context");
         return new Intent(context, NewAnswerAudioActivity.class);
      }
   }
}
