/*
 * An Android screen for composing rich posts or answers made of text and image blocks. It can be
 * preloaded from HTML passed in the launching intent: that HTML is split into blocks on a worker
 * thread and handed to the main thread through mHander. Picked images appear in the editor at once
 * and upload in the background. mImageMap links each local image path to its server name, and
 * isUploadImage blocks picking and submitting while an upload runs. On submit, the editor blocks
 * become HTML that either opens a follow-up page (answerid 10) or is posted as an answer.
 */
package com.lab.web.activity.publish;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lab.web.MyApplication;
import com.lab.web.activity.BaseActivity;
import com.lab.web.activity.circle.IMBaseActivity;
import com.lab.web.common.AppInfo;
import com.lab.web.common.BASE64Encoder;
import com.lab.web.common.Common;
import com.lab.web.common.Constants;
import com.lab.web.common.ImageHelper;
import com.lab.web.common.net.NetManager;
import com.lab.web.data.PublishParmData;
import com.lab.web.data.SerializeableMap;
import com.lab.web.view.richeditor.RichTextEditor;
import com.tonglu.lab.yitaitai.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class PublishActivity extends IMBaseActivity implements View.OnClickListener, RichTextEditor.ContentChangeListener{

    private RichTextEditor mEditView;
    /**
     * Codes in msg.what that tell mHander what to do with a message; this switch is the only
     * reader of these codes.
     */
    private static final int INSERT_TEXT = 0;
    private static final int INSERT_IMAGE = 1;
    private static final int LOAD_FINISH = 2;
    private static final int LOAD_IMAGE_UPLOAD = 3;
    private ImageView mImageView;
    private ImageView mKeyHideView;
    private TextView mAnonymityView;
    /**
     * Sent with both submission paths as IsAnonymity and flipped by the anonymity toggle in
     * onClick.
     */
    private boolean isAnonymity=false;
    private String mContentStr;

    /**
     * Maps an image's local file path, as the editor holds it, to its remote location. The remote
     * location is the original URL for preloaded images and the returned FileName for uploads.
     * dealEditData drops images that have no entry here.
     */
    private Map<String,String> mImageMap=new HashMap<String,String>();
    /**
     * Keeps this empty default unless the launching intent carries "data". initView reads its
     * content field.
     */
    private PublishParmData mData=new PublishParmData();
    /**
     * Rebuilt by each dealEditData call and then read by whichever submission path runs, so it
     * must be filled before either path is taken.
     */
    private ArrayList<String> mUploadImageArray=new ArrayList<>();
    private ProgressBar mProgressBar;
    /**
     * True from the start of uploadImage until its response or failure comes back; only one upload
     * is meant to be in flight.
     */
    private boolean isUploadImage=false;
    private boolean isHasContent=false;
    /**
     * Messages are handled in the order they were sent, so text and image blocks from the preload
     * worker reach the editor in document order.
     */
    Handler mHander = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INSERT_TEXT:
                    insertText((String) msg.obj);
                    break;

                case INSERT_IMAGE:
                    insertBitmap((String) msg.obj);
                    break;
                case LOAD_FINISH:
                    closeDialog();
                    break;
                case LOAD_IMAGE_UPLOAD:
                    // Shows the upload spinner while isUploadImage is set and hides it otherwise;
                    // the flag must be changed before this message is sent.
                    if(isUploadImage){
                        mProgressBar.setVisibility(View.VISIBLE);
                    }else {
                        mProgressBar.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so mData already holds the intent's value by the time the
        // base class starts.
        if(getIntent().hasExtra("data")) mData=getIntent().getParcelableExtra("data");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
    }
    @Override
    protected void initView() {
        super.initView();
        // Acts as the next button; its clicks go to onClick.
        mRightTextView.setVisibility(View.VISIBLE);
        mRightTextView.setText("下一步");
        mRightTextView.setOnClickListener(this);
        mEditView = (RichTextEditor)findViewById(R.id.rich_edit);
        mEditView.setContentChangeListener(this);
        mAnonymityView = (TextView) findViewById(R.id.anonymity);
        mAnonymityView.setOnClickListener(this);
        mProgressBar = (ProgressBar) findViewById(R.id.image_upload_progress);
        mImageView = (ImageView) findViewById(R.id.image);
        mImageView.setOnClickListener(this);
        mKeyHideView = (ImageView) findViewById(R.id.keyboard_hide);
        mKeyHideView.setOnClickListener(this);
        mContentStr=mData.content;


        // Only non-empty preloaded content is parsed. A loading dialog covers the parse and is
        // closed by LOAD_FINISH.
        if(!AppInfo.isEmpty(mContentStr)){
            showDialog(mContext,getString(R.string.loading));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Line breaks become newlines before tag stripping so they survive as text.
                    // Empty alt attributes are removed before the img tags are matched.
                    mContentStr=mContentStr.replace("<br>","\n");
                    mContentStr=mContentStr.replace("<br/>","\n");
                    mContentStr=mContentStr.replace(" alt=\"\" ","");
                    mContentStr=mContentStr.replace(" alt=\"\"","");
                    // keep only img tags, split the rest into text and image blocks
                    mContentStr=mContentStr.replaceAll("<(?!img)[^>]*>","");
                    // The string is re-parsed only to list the img elements; text is still cut
                    // from the raw string by position.
                    Document doc= Jsoup.parse(mContentStr);
                    Elements imgElements=doc.getElementsByTag("img");
                    // Offset in mContentStr just past the last image tag consumed; the text
                    // between tags is cut from here.
                    int curIndex=0;
                    for(Element img:imgElements){
                        String imgHtml=img.outerHtml();
                        String imgUrl=img.attr("src");
                        // Searching from curIndex makes repeated identical tags match one after
                        // another. For example, in ab<img src="x">cd the tag is found at 2, "ab"
                        // is sent as text, and curIndex becomes 2 + 13 = 15.
                        int imgIndex=mContentStr.indexOf(imgHtml,curIndex);
                        // Jsoup re-serialises the tag as "<img ...>" while the stored markup may
                        // use the self-closing form, so a miss is retried with ">" changed to
                        // "/>". If both searches miss, the tag is taken as the stored markup writes
                        // it, from the next "<img" on.
                        if(imgIndex<0){
                            imgHtml=imgHtml.replace(">","/>");
                            imgIndex=mContentStr.indexOf(imgHtml,curIndex);
                        }
                        if(imgIndex<0){
                            int start=mContentStr.indexOf("<img",curIndex), end=mContentStr.indexOf(">",start+1);
                            if(start>=0 && end>start){
                                imgIndex=start;
                                imgHtml=mContentStr.substring(start,end+1);
                            }
                        }
                        // Skips empty text, so two adjacent images produce no blank block between
                        // them.
                        if(imgIndex>curIndex){
                            // Tags were stripped as raw text, so entities such as &amp; are still
                            // encoded and are decoded here before display.
                            String content=Parser.unescapeEntities(mContentStr.substring(curIndex,imgIndex),false);
                            Message msg=mHander.obtainMessage();
                            msg.what = INSERT_TEXT;
                            msg.obj=content;
                            mHander.sendMessage(msg);
                        }
                        // Downloads the image on this worker thread so the editor can show it from
                        // a local file. The local path then becomes the key under which the
                        // original URL is kept.
                        String path=ImageHelper.SaveImageFromUrl(imgUrl);
                        Message msg=mHander.obtainMessage();
                        msg.what = INSERT_IMAGE;
                        msg.obj=path;
                        mHander.sendMessage(msg);
                        mImageMap.put(path,imgUrl);
                        curIndex=imgIndex+ imgHtml.length();
                    }
                    // Sends the text after the last image; in the example above this is "cd", from
                    // 15 to the end.
                    if(curIndex< mContentStr.length()){
                        String content=Parser.unescapeEntities(mContentStr.substring(curIndex, mContentStr.length()),false);
                        Message msg=mHander.obtainMessage();
                        msg.what = INSERT_TEXT;
                        msg.obj=content;
                        mHander.sendMessage(msg);
                    }
                    // Queued after every insert, so the dialog closes only once all blocks have
                    // been handled.
                    mHander.sendEmptyMessage(LOAD_FINISH);
                }
            }).start();
        }
        // Sets the initial button colour from the raw preloaded content; later changes arrive
        // through contentChanger.
        changeRightTextColor(!AppInfo.isEmpty(mContentStr));
    }

    /**
     * Records whether the editor has content and greys the next button or makes it look clickable.
     * It does not enable or disable the button itself.
     */
    private void changeRightTextColor(boolean isHasContent){
        this.isHasContent=isHasContent;
        if(isHasContent){
            mRightTextView.setTextColor(getResources().getColor(R.color.text_color_can_click));
        }else {
            mRightTextView.setTextColor(getResources().getColor(R.color.text_color_no_click));
        }
    }

    @Override
    public void contentChanger(boolean isHasContent) {
        changeRightTextColor(isHasContent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image:
                // Picking is refused during an upload. Request code 3 is what onActivityResult
                // looks for.
                if(isUploadImage){
                    Toast.makeText(mContext,"图片上传中，请稍后！",Toast.LENGTH_SHORT).show();
                }else {
                    mEditView.hideKeyBoard();
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 3);
                }
                break;
            case R.id.anonymity:
                // Toggles anonymity by swapping the left compound drawable and the label while
                // keeping the other three drawables.
                if(isAnonymity){
                    Drawable[] drawables1=mAnonymityView.getCompoundDrawables();
                    drawables1[0]=getResources().getDrawable(R.mipmap.icon_no_anonymity);
                    drawables1[0].setBounds(drawables1[0].getBounds());
                    mAnonymityView.setCompoundDrawables(drawables1[0],drawables1[1],drawables1[2],drawables1[3]);
                    mAnonymityView.setText("匿名提问");
                    isAnonymity=false;
                }else {
                    Drawable[] drawables1=mAnonymityView.getCompoundDrawables();
                    drawables1[0]=getResources().getDrawable(R.mipmap.icon_anonymity);
                    drawables1[0].setBounds(drawables1[0].getBounds());
                    mAnonymityView.setCompoundDrawables(drawables1[0],drawables1[1],drawables1[2],drawables1[3]);
                    mAnonymityView.setText("取消匿名");
                    isAnonymity=true;
                }
                break;
            case R.id.keyboard_hide:
                mEditView.hideKeyBoard();
                break;
            case R.id.right_txt:
                // Submitting is refused during an upload, so an image still uploading is not
                // dropped for lack of a mapping.
                if(isUploadImage){
                    Toast.makeText(mContext,"图片上传中，请稍后！",Toast.LENGTH_SHORT).show();
                    break;
                }
                List<RichTextEditor.EditData> editList = mEditView.buildEditData();
                dealEditData(editList);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 3) {
                Uri selectedImage = data.getData();
                // Tries a non-standard URI first and falls back to a content-resolver lookup when
                // that yields nothing.
                String imagePath=ImageHelper.getAbsolutePathFromNoStandardUri(selectedImage);
                if(AppInfo.isEmpty(imagePath)) {
                    imagePath = ImageHelper.getAbsoluteImagePath(this, selectedImage);
                }
                System.out.println("路径："+imagePath);
                // The image is shown from its local path at once; upload success later adds the
                // mapping that submission needs.
                insertBitmap(imagePath);
                uploadImage(imagePath);
            }
        }
    }

    private void insertText(String text) {
        mEditView.insertText(text);
    }

    private void insertBitmap(String imagePath) {
        mEditView.insertImage(imagePath);
    }


    /**
     * Serialises the editor blocks into one outer div. Text blocks are HTML-escaped, with newlines
     * turned into br tags, and each is wrapped in its own div; images become img tags. For
     * example, a text "a<b\nc" followed by a mapped image gives <div><div>a&lt;b<br>c</div><img
     * src="…"></div>.
     */
    protected void dealEditData(List<RichTextEditor.EditData> editList) {
        mUploadImageArray.clear();
        StringBuilder sb = new StringBuilder();
        sb.append("<div>");
        for (RichTextEditor.EditData itemData : editList) {
            // A block is taken as text when it has text; it is treated as an image only when its
            // text is empty.
            if (!TextUtils.isEmpty(itemData.inputStr)) {
                Log.d("RichEditor", "commit inputStr=" + itemData.inputStr);
                String inputStr=TextUtils.htmlEncode(itemData.inputStr).replace("\n","<br>");
                sb.append("<div>"+inputStr+"</div>");
            } else if (!TextUtils.isEmpty(itemData.imagePath)) {
                Log.d("RichEditor", "commit imgePath=" + itemData.imagePath);
                // An image path is only in mImageMap once its upload has succeeded or it came from
                // preloaded content. A picked image whose upload failed has no entry here and is
                // left out; next is not taken while an upload runs.
                String imagePath=mImageMap.get(itemData.imagePath);
                if(imagePath==null) continue;
                // The media list gets the name with the file-host prefix removed. The HTML below
                // gets a full URL, with the prefix added when the value has no scheme.
                mUploadImageArray.add(imagePath.replace("http://files.example/",""));
                if(!imagePath.contains("://")){
                    imagePath="http://files.example/"+imagePath;
                }
                sb.append("<img src=\"" + TextUtils.htmlEncode(imagePath) + "\">");
            }
        }
        sb.append("</div>");
        // answerid 10 selects the question/post flow, which opens the next page with the content
        // as its params. Every other value submits the content as an answer.
        if(mData.answerid==10){
            Map<String,Object> params=new HashMap<String,Object>();
            params.put("Content",sb.toString());
            // TopicId is added only when present. A non-empty topicId is also appended to the URL
            // as a query parameter further down.
            if (mData.topicId != null) {
                params.put("TopicId", mData.topicId);
            }
            // A relationtype of zero or less is replaced by the default of 100.
            if(mData.relationtype>0){
                params.put("relationtype",mData.relationtype);
            }else {
                params.put("relationtype",100);
            }
            String baseUrl="search/searchaddpd";
            if(mData.roundtableId!=null){
                params.put("roundtableid",mData.roundtableId);
            }
            params.put("IsAnonymity",isAnonymity);
            ArrayList<Map<String,Object>> mediaList=new ArrayList<>();
            for(String str:mUploadImageArray){
                Map<String,Object> imageMap=new HashMap<>();
                imageMap.put("MediaType","1000");
                imageMap.put("MediaSrc",str);
                mediaList.add(imageMap);
            }
            params.put("MediaList",mediaList);
            if (!AppInfo.isEmpty(mData.topicId)) {
                baseUrl = baseUrl + "?topicid=" + mData.topicId;
            }
            // BaseActivity receives the endpoint as "url" and the whole payload as a serialisable
            // "param" map. Nothing is sent from this screen on this path.
            Intent it = new Intent();
            it.putExtra("url", baseUrl);
            SerializeableMap myMap = new SerializeableMap();
            myMap.setmap(params);
            it.putExtra("param", myMap);
            it.setClass(mContext, BaseActivity.class);
            startActivity(it);
        }else {
            submitAnswer(sb.toString());
        }
    }

    /**
     * Sets the busy flag and shows the spinner on the calling thread first, then makes a thumbnail
     * and uploads it as Base64 on a worker thread. The response maps filePath to the server's file
     * name.
     */
    private void uploadImage(final String filePath){
        isUploadImage=true;
        mHander.sendEmptyMessage(LOAD_IMAGE_UPLOAD);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String fileName= AppInfo.getFileName(filePath);
                String newfileName = "thumb_"+fileName;
                String thumbFile = Constants.baseRoot + "/cache/Camera/"+newfileName;
                // A thumbnail failure is only logged; the upload still goes ahead with thumbFile.
                try {
                    ImageHelper.createImageThumbnail(mContext,filePath,thumbFile,800,90);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(!AppInfo.isEmpty(thumbFile)) {
                    showDialog(mContext, getString(R.string.loading));
                    String baseUrl = "File/ImageUpload";
                    Map<String, Object> params = AppInfo.getCommonParams();
                    params.put("EnumPathName", 9);
                    File file = new File(thumbFile);
                    params.put("EnumImgSuffix", Common.getFileType(file));
                    byte[] bt = Common.getBytesFromFile(file);
                    // Without bytes the upload ends here, on the main thread as resultData does.
                    if (bt == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isUploadImage=false;
                                mHander.sendEmptyMessage(LOAD_IMAGE_UPLOAD);
                                closeDialog();
                                Toast.makeText(mContext,
                                        "请重新选择图片！", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        params.put("Files", BASE64Encoder.encode(bt));
                        NetManager.Instance().ImgJSONRequestData(mContext, baseUrl, params, new NetManager.ResultCallback() {

                            @Override
                            public void resultData(String str) {
                                // The flag is cleared before the response is parsed, so any
                                // outcome, success or failure, unblocks picking and submitting.
                                isUploadImage=false;
                                mHander.sendEmptyMessage(LOAD_IMAGE_UPLOAD);
                                closeDialog();
                                if (str != null) {
                                    try {
                                        JSONObject json = new JSONObject(str);
                                        boolean ret = json.getBoolean("IsBizSuccess");
                                        if (ret) {
                                            String servicePath = json.getString("FileName");
                                            // Keyed by the same local path given to insertBitmap,
                                            // which is how dealEditData finds the image.
                                            mImageMap.put(filePath, servicePath);
                                        } else {
                                            Toast.makeText(mContext, "上传图片失败！", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(mContext, "上传图片失败！", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(mContext, "上传图片失败!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Posts the answer HTML together with the user id, the anonymity flag, the optional topic and
     * the media list built by the preceding dealEditData call.
     */
    private void submitAnswer(String content){
        showDialog(mContext,getString(R.string.loading));
        Map<String,Object> params=AppInfo.getCommonParams();
        params.put("UserId",MyApplication.getInstance().getSpUtil().getUserId());
        params.put("IsAnonymity",isAnonymity);
        ArrayList<Map<String,Object>> mediaList=new ArrayList<>();
        for(String str:mUploadImageArray){
            Map<String,Object> imageMap=new HashMap<>();
            imageMap.put("MediaType","1000");
            imageMap.put("MediaSrc",str);
            mediaList.add(imageMap);
        }
        params.put("MediaList",mediaList);
        params.put("AnswerContent",content);
        if(mData.topicId!=null){
            params.put("TopicId",mData.topicId);
        }
        NetManager.Instance().JSONRequestData(mContext, "FAnswerInfo/FAnswerInfoCreate", params, new NetManager.ResultCallback() {
            @Override
            public void resultData(String str) {
                closeDialog();
                // IsBizSuccess true returns RESULT_OK to the caller and closes this screen, while
                // false shows a toast. A null response or JSON error only closes the dialog, and
                // the user stays on the page.
                if(str!=null){
                    try {
                        JSONObject json=new JSONObject(str);
                        boolean isOk=json.getBoolean("IsBizSuccess");
                        if(isOk){
                            setResult(RESULT_OK);
                            finish();
                        }else {
                            Toast.makeText(mContext,"发布失败，请检查网络！",Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }
}
