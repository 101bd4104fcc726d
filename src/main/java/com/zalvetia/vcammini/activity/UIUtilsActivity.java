/*
 * Abstract activity base that owns the screen's shared popup overlays: a timed info message, a
 * text input window, a loading overlay, a progress window, a flash info view and a shutdown
 * counter. initViews looks each overlay up by id and hides it. Later methods either null-check
 * those fields or use them directly, so initViews must run before them. Methods that may be called
 * off the main thread post their view changes through runOnUiThread. It also builds target save
 * files across storage roots, renames media sets on a background AsyncTask with collision-free
 * suffixes, and extracts a still frame from a video by running ffmpeg under su.
 */
package com.zalvetia.vcammini.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.domian.MediaFile;
import com.zalvetia.vcammini.filegene.MediaGene;
import com.zalvetia.vcammini.utils.Utils;
import com.zalvetia.vcammini.view.ImageFlashInfo;
import com.zalvetia.vcammini.view.ViewProgressWin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public abstract class UIUtilsActivity extends MenuActivity {
    private static final String TAG = "UIUtilsActivity";
    private static boolean DEBUG = false;
    private FrameLayout mTheWin;

    public interface GetValueCallback{
        void inputed(String val);
    }

    public enum MediaType{
        VIDEO,
        PICTURE
    };

    /**
     * Delay in milliseconds before an auto-hidden info message is hidden again by clock.
     */
    private static final int LAST_TIME = 4000;

    private ViewProgressWin mProgressWin;
    private TextView mMessage;
    /**
     * The clock thread of the info message shown last, or null when it has none; an earlier
     * clock leaves a newer message showing.
     */
    private Thread mInfoClock;
    private TextWatcher mSaveAsWatcher;

    protected FrameLayout mInputWin;
    /**
     * True while the input window counts as closed; the focus listener from initViews reclaims
     * focus only while this is false.
     */
    private boolean mInputWinHide = true;
    private EditText mInputField;
    /**
     * Text the input window opened with; the save-as filter and watcher compare the current text
     * against it.
     */
    String mInputDefaultVal;
    private ViewGroup mLoadingWin;

    private ImageFlashInfo mImageFlashInfo;
    private FrameLayout mShutdownCounterWin;
    private TextView mShutdownCounterMessage;
    private InputMethodManager mImm;
    /**
     * Timestamp of the last scheduled selection clear, used to run that clear at most once per 500
     * ms.
     */
    private long lastClearTime = 0;

    /**
     * Requests focus both ways, for touch mode and for normal mode, before asking for the soft
     * keyboard; it does nothing for a null field.
     */
    protected void focusField(EditText field) {
        if(field != null) {
            field.requestFocusFromTouch();
            field.requestFocus();
            mImm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Keeps the soft keyboard in whatever state it already had when this window gains focus,
        // instead of letting the window open or close it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
    }

    /**
     * Every overlay lookup is null-checked, so a layout may leave out any of these views; each
     * overlay that is found starts GONE.
     */
    @Override
    public void initViews() {
        super.initViews();
        mProgressWin = findViewById(R.id.progressWin);
        if(mProgressWin != null){
            mProgressWin.setVisibility(View.GONE);
        }

        mTheWin = findViewById(R.id.info_popup_window);
        if(mTheWin != null){
            mMessage = (TextView) mTheWin.findViewById(R.id.info_popup_message);
            mTheWin.setVisibility(View.GONE);
        }


        mInputWin = findViewById(R.id.input_popup_window);
        if(mInputWin != null){
            mInputField = mInputWin.findViewById(R.id.input_popup_field);
            mInputWin.setVisibility(View.GONE);
        }

        mLoadingWin = findViewById(R.id.loading_window);
        if(mLoadingWin != null){
            mLoadingWin.setVisibility(View.GONE);
        }

        // While the input window is open, the field takes focus back whenever it loses it.
        // popupInputField later replaces this listener.
        if (mInputField != null) {
            mInputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (!b && !mInputWinHide) {
                        mInputField.requestFocus();
                    }
                }
            });
        }
        mImageFlashInfo = findViewById(R.id.image_flash_info);
        if(mImageFlashInfo != null){
            mImageFlashInfo.setVisibility(View.GONE);
        }

        mShutdownCounterWin = findViewById(R.id.shutdown_counter_window);
        if (mShutdownCounterWin != null){
            mShutdownCounterMessage = mShutdownCounterWin.findViewById(R.id.shutdown_counter_message);
            mShutdownCounterWin.setVisibility(View.GONE);
        }
    }
    public void showLoadingWin(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadingWin.setVisibility(View.VISIBLE);
            }
        });
    }
    public void hideLoadingWin(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadingWin.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Reads mLoadingWin directly, so it depends on the layout containing loading_window.
     */
    public boolean loadingWinShown() {
        return mLoadingWin.getVisibility() == View.VISIBLE;
    }

    public boolean inputWindowVisible(){
        return mInputWin.getVisibility() == View.VISIBLE;
    }

    /**
     * Moving focus to the container first takes it away from the field. That fires the field's
     * focus listener, which is how popupInputField reports the typed text to its callback, before
     * the keyboard and window are hidden.
     */
    public void clearInputFieldFocus(){
        menuDisable(false);
        if(mInputWin != null && mInputField != null){
            mInputWin.requestFocus();
            mImm.hideSoftInputFromWindow(mInputField.getWindowToken(), 0);
            // 隐藏输入框
            mInputWin.setVisibility(View.GONE);
        }
    }

    /**
     * A missing field counts as blank, and so does whitespace only; for example, "  " gives true.
     */
    public boolean isInputFieldBlank() {
        if(mInputField != null) {
            return mInputField.getText().toString().trim().isEmpty();
        } else {
            return true;
        }
    }

    public void popupInfoMessage(int messResId) {
        popupInfoMessage(getString(messResId));
    }

    public void hideInfoMessage() {
        mTheWin.setVisibility(View.GONE);
    }

    protected boolean isInfoMessageVisible(){
        return mTheWin != null && mTheWin.getVisibility() == View.VISIBLE;
    }

    public void popupInfoMessage(int messTxtRes, final boolean autoHide) {
        popupInfoMessage(getResources().getString(messTxtRes), autoHide);
    }

    /**
     * A null text, or a layout without the info window, shows nothing. With autoHide, each call
     * starts its own clock thread to hide the window after LAST_TIME.
     */
    public void popupInfoMessage(final String messTxt, final boolean autoHide) {
        if(mTheWin != null && mMessage != null && messTxt != null){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UIUtilsActivity.this.mMessage.setText(messTxt);
                    UIUtilsActivity.this.mTheWin.setVisibility(View.VISIBLE);
                    mInfoClock = autoHide ? new Thread(clock) : null;
                    if(autoHide) mInfoClock.start();
                }

            });
        }
    }

    /**
     * Info messages hide themselves unless the caller passes autoHide as false.
     */
    public void popupInfoMessage(final String messTxt) {
        popupInfoMessage(messTxt, true);
    }

    public boolean infoMessagePopped(){
        return mTheWin != null && mTheWin.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the counter window with the new text on every call; hideShutdownCounter is the only
     * place here that hides it.
     */
    public void updateShutdownCounter(final String messTxt) {
        if(mShutdownCounterWin != null && mShutdownCounterMessage != null &&
                messTxt != null){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UIUtilsActivity.this.mShutdownCounterMessage.setText(messTxt);
                    UIUtilsActivity.this.mShutdownCounterWin.setVisibility(View.VISIBLE);
                }

            });
        }
    }

    public void hideShutdownCounter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIUtilsActivity.this.mShutdownCounterWin.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Opens the input window filled with defaultVal. The callback runs when the field loses focus,
     * which happens when clearInputFieldFocus runs after an accepted editor action. Filename
     * filtering applies only when the title is R.string.save_as.
     */
    public void popupInputField(int titleRes, final String defaultVal, final GetValueCallback callback) {
        if(mInputField == null) return;
        mInputWin.setVisibility(View.VISIBLE);
        mInputField.setText(defaultVal);
        mInputField.requestFocus();  // 先请求焦点
        mInputField.requestFocusFromTouch();
        mInputDefaultVal = defaultVal;
        // setFilters replaces any filters set earlier, so a 30-character limit and the filename
        // rules apply together from here on.
        if(R.string.save_as == titleRes) {
            final int maxLength = 30;
            InputFilter inputFilter = new InputFilter.LengthFilter(maxLength);
            InputFilter inputFilter2 = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    final String inputtedText = mInputField.getText().toString();

                    // Deletion: the source is empty, so returning "" keeps the removal and inserts
                    // nothing. When a range is selected, the cursor is placed at the start of the
                    // removed span in a post to the field's message queue, at most once per 500 ms.
                    if(end == 0) { // 删除操作

                        int selectionStart = mInputField.getSelectionStart();
                        int selectionEnd = mInputField.getSelectionEnd();
                        if (selectionStart != selectionEnd) {
                            // 添加防抖：避免频繁调用
                            long currentTime = System.currentTimeMillis();
                            if (currentTime - lastClearTime > 500) { // 500ms内只执行一次
                                // 延迟执行光标复位，确保系统处理完选择
                                mInputField.post(() -> {
                                    int pos = Math.min(Math.min(selectionStart, selectionEnd),
                                            mInputField.getText().length());
                                    mInputField.setSelection(pos);
                                });
                                lastClearTime = currentTime;
                            }

                            // 完全阻止默认行为，不恢复defaultVal
                            return "";
                        }

                        return "";
                    }

                    // 只检查新插入的字符
                    for (int index = start; index < end; index++) {
                        char c = source.charAt(index);
                        int type = Character.getType(c);
                        if(!Character.isLetterOrDigit(c) && type != Character.NON_SPACING_MARK &&
                                type != Character.COMBINING_SPACING_MARK &&
                                type != Character.ENCLOSING_MARK &&
                                c != '_' && c != '.' && c != '-') {
                            popupInfoMessage(R.string.sentence_file_name_cant_contain_this_character);
                            // A rejected insert is replaced by the default value while the field
                            // still holds exactly that value; otherwise nothing is inserted.
                            if(mInputDefaultVal.equals(inputtedText)) return mInputDefaultVal;
                            else return "";
                        }
                        // Only a dot that is the first inserted character at position 0 is
                        // refused, so "a.b" passes and ".b" does not.
                        if('.' == c && dstart == 0 && index == start) {
                            if (mInputDefaultVal.equals(inputtedText)) {
                                popupInfoMessage(R.string.sentence_file_name_cant_start_with_dot);
                                return mInputDefaultVal;

                            } else {
                                popupInfoMessage(R.string.sentence_file_name_cant_start_with_dot);
                                return "";
                            }
                        }
                    }
                    // Null accepts the inserted text unchanged.
                    return null;
                }
            };
            InputFilter[] filters = {inputFilter, inputFilter2};
            mInputField.setFilters(filters);
            if(mSaveAsWatcher != null) mInputField.removeTextChangedListener(mSaveAsWatcher);
            mSaveAsWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    final String inputtedText = s.toString();
                    // Whenever the text equals the default again, everything is selected, so the
                    // next keystroke replaces the whole default.
                    if(mInputDefaultVal.equals(inputtedText)) {
                        mInputField.selectAll();
                    }
                }
            };
            mInputField.addTextChangedListener(mSaveAsWatcher);
        }
        mInputWinHide = false;
        ((TextView)mInputWin.findViewById(R.id.input_popup_title)).setText(titleRes);

        // Replaces the listener from initViews, so from now on losing focus reports the field text
        // to the callback instead of reclaiming focus.
        mInputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b) callback.inputed(mInputField.getText().toString());
            }
        });

        mInputField.setOnEditorActionListener((v, actionId, event) -> {
            final int result = actionId & EditorInfo.IME_MASK_ACTION;
            Log.d(TAG, "setOnEditorActionListener result: " + result);
            switch (result) {
                case EditorInfo.IME_ACTION_UNSPECIFIED:
                case EditorInfo.IME_ACTION_NEXT:
                case EditorInfo.IME_ACTION_DONE: {
                    String inputed = mInputField.getText().toString();
                    // Blank input is consumed and the window stays open; non-blank input closes
                    // the window, which makes the focus loss deliver the text.
                    if(inputed.trim().isEmpty()) return true;
                    clearInputFieldFocus();
                    return false;
                }
                default:
                    return false;
            }
        });
        // Menu handling stays disabled until clearInputFieldFocus turns it back on.
        menuDisable(true);
        InputMethodManager imm = (InputMethodManager) getSystemService(
            Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mInputField, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hooks any other EditText to the callback: Next or Done reports the text, then closes the
     * input window and consumes the action; losing focus reports the text as well.
     */
    protected void initImmDepts(final EditText field, final GetValueCallback callback){
        if(field == null) return;
        field.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                final int result = actionId & EditorInfo.IME_MASK_ACTION;
                switch (result) {
                    case EditorInfo.IME_ACTION_NEXT:
                    case EditorInfo.IME_ACTION_DONE:
                        if(callback != null)
                            callback.inputed(field.getText().toString());
                        clearInputFieldFocus();
                        return true;
                    default:
                        return false;
                }
            }
        });
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b && callback != null)
                    callback.inputed(field.getText().toString());
            }
        });
    }

    /**
     * Always returns the roots from MediaGene; the storage state only decides which warning, if
     * any, is shown. With no USB, a missing SD card gives the no-storage warning, a non-full SD
     * card gives the SD-only warning (video or camera wording) and a full SD card gives
     * not-enough-space. With USB, not-enough-space appears when USB is full and there is no SD
     * card, or when both are full.
     */
    protected List<File> getSaveRoots(MediaType mediaType) {
        final List<File> roots = MediaGene.getSaveRoots();
        if(!machineState.isUsbMounted()) {
            if(!machineState.isSdcardMounted()) {
                popupInfoMessage(R.string.sentence_no_usb_sdcard_warning);
            } else if(!machineState.isSdcardFull()) {
                popupInfoMessage(mediaType == MediaType.VIDEO ? R.string.sentence_only_sdcard_warning :
                        R.string.sentence_only_sdcard_warning_for_camera);
            } else {
                popupInfoMessage(R.string.sentence_dont_have_enough_space);
            }
        } else {
            if (!machineState.isSdcardMounted()) {
                if(machineState.isUsbFull()) {
                    popupInfoMessage(R.string.sentence_dont_have_enough_space);
                }
            } else if(machineState.isUsbFull() && machineState.isSdcardFull()) {
                popupInfoMessage(R.string.sentence_dont_have_enough_space);
            }
        }
        return roots;
    }

    /**
     * Builds one file per save root, all with the same name prefix + MediaGene.newFileName() +
     * surfix, so the same capture is written to every root.
     */
    protected List<File> getSaveFilesWithPrefix(final String prefix,
                                                final String surfix, MediaType mediaType) {
        final List<File> roots = getSaveRoots(mediaType);
        final List<File> files = new ArrayList<>(roots.size());
        if(roots == null) return files;
        final String fileName = prefix + MediaGene.newFileName() + surfix;
        for(File root : roots) {
            files.add(new File(root, fileName));
        }
        return files;
    }

    public void showProgressWin(){
        if(mProgressWin != null) mProgressWin.setVisibility(View.VISIBLE);
    }

    public void touchImageFlashInfoWin(final Integer iconRes, final String txt){
        if(mImageFlashInfo != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mImageFlashInfo.setImage(iconRes, txt);
                    mImageFlashInfo.touch();
                }
            });

        }
    }

    public void touchImageFlashInfoWin(Integer iconRes, Integer txtRes){
        touchImageFlashInfoWin(iconRes, getResources().getText(txtRes).toString());
    }

    public void hideProgressWin(){
        if(mProgressWin != null) {
            mProgressWin.setVisibility(View.GONE);
            // Resets percentage, text and estimate so the next time the window is shown it starts
            // blank.
            setProgressPrecentage(0.0);
            setProgressNotiText("");
            setProgreeRemainEst("");
        }
    }

    public void setProgressPrecentage(double val) {
        mProgressWin.setPercentage(val);
    }
    public void setProgressNotiText(String text) {mProgressWin.setProgressNotiText(text);}

    public void setProgreeRemainEst(String val) {
        mProgressWin.setProgressRemainEst(val);
    }

    public boolean isProgressWinVisible(){
        return mProgressWin != null && mProgressWin.getVisibility() == View.VISIBLE;
    }

    public boolean isInputWinShown(){
        return mInputWin.getVisibility() == View.VISIBLE;
    }

    public void hideInputField(){
        mInputWinHide = true;
        if(mInputField == null) return;
        mInputWin.setVisibility(View.GONE);
    }

    /**
     * Runs on its own thread: it sleeps LAST_TIME, then hides the info window on the UI thread,
     * unless a newer message was shown meanwhile.
     */
    private Runnable clock = new Runnable() {
        @Override
        public void run() {
            final Thread self = Thread.currentThread();
            try {
                Thread.sleep(UIUtilsActivity.LAST_TIME);
            } catch (InterruptedException e) {

            }

            runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    if(mTheWin != null && mInfoClock == self) {
                        mTheWin.setVisibility(View.GONE);
                    }
                }

            });
            return;
        }
    };

    /**
     * Formats milliseconds as HH:MM:SS.mmm for ffmpeg -ss. For example, 3723456 gives
     * 01:02:03.456. Hours are not wrapped.
     */
    private String formatMs(int milliS) {
        int ms = milliS % 1000;
        int second = milliS / 1000 % 60;
        int minute = milliS / 1000 / 60 % 60;
        int hour = milliS / 1000 / 60 / 60;
        return String.format("%02d", hour) + ":" + String.format("%02d", minute) +
                ":" + String.format("%02d", second) + "." + String.format("%03d", ms);
    }

    /**
     * For each folder, ffmpeg run through su extracts one frame at the given offset from the video
     * into newName.jpg. Each process is awaited before the next starts. The callback receives the
     * name with ".jpg" after the loop, or "" if a run fails to start or its wait is interrupted;
     * a missing video returns without calling it.
     */
    protected void renamePhotosByFFmpeg(File aviFile, int ms, List<File> saveTo, String newName,
                                       RenamedCallback callback){
        newName += ".jpg";
        if(aviFile == null || !aviFile.isFile()){
            return;
        }

        for (File folder : saveTo) {
            File targetFile = new File(folder, newName);
            String command = "/system/bin/ffmpeg -ss " + formatMs(ms) + " -i " + shellQuote(aviFile.getAbsolutePath()) + " -vframes 1 -q:v 2 " +
                    shellQuote(targetFile.getAbsolutePath());
            Process process;
            try {
                process = Runtime.getRuntime().exec(new String[]{Vars.SU_COMMAND, "-c", command});
                if (DEBUG) Utils.d(command, DEBUG);
                try {
                    process.waitFor();
                } finally {
                    process.destroy();
                }
            } catch (Exception e) {
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                Log.e(TAG, "ffmpeg frame extraction failed", e);
                callback.renamed("");
                return;
            }
        }
        callback.renamed(newName);
    }

    /**
     * Wraps the value in single quotes and turns each inner quote into '\'' so the shell reads it
     * as one argument. For example, a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Passes the first photo as recordFiles and the second, if any, as backupFiles. Each list then
     * holds one file, so neither name gets a part suffix.
     */
    protected void renamePhotos(List<File> photos, String newName, RenamedCallback callback){
        if(photos == null || photos.size() < 1) return;
        Log.d(TAG, "renamePhotos: " + photos.get(0) + "    newName: " + newName);
        renameFiles(Arrays.asList(photos.get(0)), photos.size() > 1 ?
                Arrays.asList(photos.get(1)) : null, newName, callback);
    }

    /**
     * Hides the input window and shows the loading overlay, then renames on a background thread.
     * The callback runs on the UI thread with newName + suffix + recordFiles's extension, or "" on
     * any failure. The loading overlay is not hidden here.
     */
    public void renameFiles(final List<File> recordFiles, final List<File> backupFiles,
                            final String newNameOrg, final RenamedCallback callback) {
        hideInputField();
        showLoadingWin();
        final String newName = (newNameOrg == null ? "" : newNameOrg.trim());
        final RenamedCallback resultCallback = callback;

        new AsyncTask<Void, Void, String>() {
            // Multi-part lists get a three-digit part number. For example, name "trip", suffix
            // "1", part 2 of 3 and ".mp4" give "trip1-002.mp4"; a single file gives "trip1.mp4".
            private String newName(int filesLen, String appendStr, int part, String ext) {
                final String partAppend = filesLen == 1 ? "" : String.format("-%03d", part);
                return newName + appendStr + partAppend + ext;
            }

            // A suffix is usable only if none of the target names exist in the first file's
            // folder. Every part takes its extension from the first file.
            private boolean examAppend(List<File> files, String appendStr){
                if(files == null || files.size() == 0) return true;
                if(files.size() > 0){
                    final String ext = "." + FilenameUtils.getExtension(files.get(0).getName());
                    for(int part = 1 ; part <= files.size() ; part ++){
                        final String newFileName = newName(files.size(), appendStr, part, ext);
                        final File partFile = new File(files.get(0).getParentFile(), newFileName);
                        if(partFile.exists()) return false;
                    }
                } else {
                    return false;
                }
                return true;
            }

            private boolean examAppend(String appendStr){
                if(!examAppend(recordFiles, appendStr)) return false;
                return examAppend(backupFiles, appendStr);
            }

            // Tries "", then "1", "2" and so on, until one suffix is free in both lists. The same
            // suffix is then used for both lists so their names match.
            private String findNotExistAppend() {
                for(int append = 0 ; ; append ++) {
                    String appendStr = append == 0 ? "" : append + "";
                    if(examAppend(appendStr)) return appendStr;
                }
            }

            // Stops at the first part that is missing, fails to move, or ends up empty. Parts
            // already renamed stay renamed. A file whose name already matches the target is not
            // moved.
            private boolean renameFiles(final List<File> files, final String append){
                if(files == null || files.size() == 0) return true;
                final String ext = "." + FilenameUtils.getExtension(files.get(0).getName());
                for(int part = 1 ; part <= files.size() ; part ++) {
                    final File origin = files.get(part - 1);                   // [c] 原始来源
                    final File newOne = new File(origin.getParentFile(),       // [c] 改名目标
                            newName(files.size(), append, part, ext));
                    if(!origin.exists() || !origin.isFile()) {
                        return false;
                    }
                    if(!origin.getName().equals(newOne.getName())) {
                        try {
                            FileUtils.moveFile(origin, newOne);
                        } catch (IOException e) {
                            Utils.e(e);                                       // [c] 改名错误
                            return false;
                        }
                    }
                    if(!newOne.exists() || !newOne.isFile() || newOne.length() <= 0) {
                        return false;
                    }
                    try {
                        // Writes the new file back into the caller's list so the list tracks the
                        // renamed files; a list that cannot be modified is left as it is.
                        files.set(part - 1, newOne);
                    } catch (Exception e) {
                        // ignore
                    }
                    new MediaFile(newOne).generateSnapshot();
                }
                return true;
            }

            @Override
            protected String doInBackground(Void... voids) {
                try {
                    final String append = findNotExistAppend();
                    // backupFiles is renamed only if every file in recordFiles succeeded.
                    if(renameFiles(recordFiles, append) && renameFiles(backupFiles, append)) {
                        String ext = "";
                        if(recordFiles != null && recordFiles.size() > 0) {
                            ext = "." + FilenameUtils.getExtension(recordFiles.get(0).getName());
                        }
                        return newName + append + ext;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "";
            }

            @Override
            protected void onPostExecute(String fileName) {
                if(resultCallback != null) resultCallback.renamed(fileName);
            }
        }.execute();
    }

    public interface RenamedCallback{
        void renamed(String newFileName);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The BREAK key dismisses a visible info message and is consumed; every other key goes to
        // the superclass.
        if(keyCode == KeyEvent.KEYCODE_BREAK && isInfoMessageVisible()) {
            hideInfoMessage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
