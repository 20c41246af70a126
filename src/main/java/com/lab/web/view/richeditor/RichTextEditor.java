/*
 * Keeps a vertical column of EditText and ImageView blocks inside a scroll view, starting with one
 * hinted text block. The block that last had focus is where insertText and insertImage act, and
 * insertImage splits that block around a scaled-down image. Each text change and each image insert
 * re-runs checkContent, which tells the ContentChangeListener only when the has-content state
 * flips. buildEditData reads the column back in display order, one entry per block.
 */
package com.lab.web.view.richeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lab.web.common.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor made of text and image blocks in a column. Text goes in at the cursor of the last
 * focused text block; an image goes after it, with the text after the cursor moved into a new
 * block below the image.
 */
public class RichTextEditor extends ScrollView {

    public interface ContentChangeListener {
        void contentChanger(boolean isHasContent);
    }

    public static class EditData {
        public String inputStr;
        public String imagePath;
    }

    private LinearLayout mAllLayout;
    /**
     * Never null: it starts as the first block, then follows whichever block last gained focus or
     * was just created by insertImage.
     */
    private EditText mLastFocusEdit;
    private ContentChangeListener mListener;
    /**
     * The last state reported to the listener; it starts false to match the empty first block.
     */
    private boolean mHasContent = false;

    public RichTextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAllLayout = new LinearLayout(context);
        mAllLayout.setOrientation(LinearLayout.VERTICAL);
        addView(mAllLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Only this first block has a hint; blocks created by insertImage get an empty one.
        mLastFocusEdit = createEditText("请输入内容");
        mAllLayout.addView(mLastFocusEdit);
    }

    public void setContentChangeListener(ContentChangeListener listener) {
        mListener = listener;
    }

    private EditText createEditText(String hint) {
        final EditText editText = new EditText(getContext());
        int padding = AppInfo.dipTopx(getContext(), 10);
        editText.setPadding(padding, padding, padding, padding);
        editText.setBackgroundDrawable(null);
        editText.setTextSize(16);
        editText.setHint(hint);
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus does not clear mLastFocusEdit, so inserts still go to the last used
                // block after focus moves to another view.
                if (hasFocus) mLastFocusEdit = editText;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkContent();
            }
        });
        return editText;
    }

    public void insertText(String text) {
        // With no cursor getSelectionStart returns -1, so the text is appended at the end; when a
        // range is selected, the text goes in at its start and nothing is replaced.
        mLastFocusEdit.getText().insert(mLastFocusEdit.getSelectionStart() < 0 ? mLastFocusEdit.length()
                : mLastFocusEdit.getSelectionStart(), text);
    }

    public void insertImage(String imagePath) {
        Bitmap bitmap = decodeBitmap(imagePath);
        // A file that cannot be decoded gives null, and the insert is dropped without changing any
        // block.
        if (bitmap == null) return;
        // Example: with "abcdef" and the cursor at 2, the block keeps "ab" and "cdef" moves into
        // the new block placed just after the image.
        int cursor = mLastFocusEdit.getSelectionStart() < 0 ? mLastFocusEdit.length() : mLastFocusEdit.getSelectionStart();
        String after = mLastFocusEdit.getText().toString().substring(cursor);
        mLastFocusEdit.getText().delete(cursor, mLastFocusEdit.length());
        int index = mAllLayout.indexOfChild(mLastFocusEdit);

        ImageView imageView = new ImageView(getContext());
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageBitmap(bitmap);
        // The path goes in the tag so that buildEditData can report it for this image.
        imageView.setTag(imagePath);
        int padding = AppInfo.dipTopx(getContext(), 10);
        imageView.setPadding(padding, padding / 2, padding, padding / 2);
        mAllLayout.addView(imageView, index + 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        EditText editText = createEditText("");
        editText.setText(after);
        mAllLayout.addView(editText, index + 2);
        mLastFocusEdit = editText;
        editText.requestFocus();
        // Focus moves to the new block with the cursor at its start, so typing carries on directly
        // below the image.
        editText.setSelection(0);
        checkContent();
    }

    private Bitmap decodeBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions, which the sampling loop needs before the
        // real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = getResources().getDisplayMetrics().widthPixels;
        options.inSampleSize = 1;
        // inSampleSize doubles while halving again would still leave the image at least
        // screen-wide. Example: 4000px wide on a 1080px screen gives 2 (2000 ≥ 1080), then stops
        // because 4000/4 = 1000 < 1080, so the image decodes 2000px wide.
        while (options.outWidth / (options.inSampleSize * 2) >= width) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public List<EditData> buildEditData() {
        List<EditData> dataList = new ArrayList<EditData>();
        for (int i = 0; i < mAllLayout.getChildCount(); i++) {
            View child = mAllLayout.getChildAt(i);
            EditData data = new EditData();
            // Each entry has exactly one field set, inputStr or imagePath; empty text blocks are
            // kept as entries with empty text.
            if (child instanceof EditText) {
                data.inputStr = ((EditText) child).getText().toString();
            } else {
                data.imagePath = (String) child.getTag();
            }
            dataList.add(data);
        }
        return dataList;
    }

    public void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the last focused block, which works from any caller because
        // that field is never null.
        imm.hideSoftInputFromWindow(mLastFocusEdit.getWindowToken(), 0);
    }

    private void checkContent() {
        boolean hasContent = false;
        for (int i = 0; i < mAllLayout.getChildCount() && !hasContent; i++) {
            View child = mAllLayout.getChildAt(i);
            // Any image counts as content, and a text block counts only if it has text that is not
            // whitespace; the loop stops at the first block with content.
            hasContent = !(child instanceof EditText) || ((EditText) child).getText().toString().trim().length() > 0;
        }
        // The listener fires only on a change, so further edits that keep the same state send
        // nothing.
        if (hasContent != mHasContent) {
            mHasContent = hasContent;
            if (mListener != null) mListener.contentChanger(hasContent);
        }
    }
}
