/*
 * Turns question text into a SpannableStringBuilder in which bracketed image names such as [a.png]
 * are drawn as pictures that can be tapped. createRichText decodes HTML entities, finds tags with
 * E_PATTERN, asks getEmotionImageSpan for a drawable per tag, and then wraps each image span in a
 * click span that passes the drawable to PhotoActivity. When MainApplication.isHospitalVersion()
 * is true, images are stored locally under names built from their URL and fetched on a background
 * thread on first use, with a broadcast once saved. Otherwise they come from the current subject's
 * images directory. The file-name cache and the in-progress download list are static and shared by
 * all calls.
 */
package com.zl.ksassist.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.activity.base.PhotoActivity;
import com.zl.ksassist.activity.subject.Subject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class EmotionUtil {
	
	/**
	 * Intent action broadcast after each successful download; receivers can rebuild their text to
	 * pick up the saved image.
	 */
	public static final String ACTION_DOWNLOAD_IMAGE = "com.zkzx.emotion.util.download_image";

	/**
	 * Matches '[', the shortest run of non-']' characters ending in jpg, gif or png, then ']':
	 * "[a.png]" matches whole, but the extension is case-sensitive and must sit right before ']',
	 * so "[a.PNG]" does not match.
	 */
	private static final String E_PATTERN = "\\[([^\\]]*?)(jpg|gif|png)\\]";
	
	/**
	 * Maps the first path segment to the file names listed in that image directory; an entry is
	 * added once per key and never replaced, so files added later are not seen by the
	 * case-insensitive lookup.
	 */
	private static Map<String, List<String>> fileNamesByDir = new HashMap<String, List<String>>();
	
    /**
     * 转换html特殊字符
     */
    private static String replaceHtml(String html) {
    	// Runs before tag matching, so span offsets refer to the decoded text. The other entities
    	// are replaced before "&amp;", so "&amp;quot;" and "&amp;lt;" end as "&quot;" and "&lt;".
    	return html.replaceAll("&quot;", "\"").replaceAll("&lt;", "<")
    			.replaceAll("&gt;", ">").replaceAll("&nbsp;", " ").replaceAll("&amp;", "&").replaceAll("<br>", "\r\n")
    			.replaceAll("<br/>", "\r\n").replaceAll("<br />", "\r\n").replaceAll("<br {2}/>", "\r\n")
    			.replaceAll("<br></br>", "\r\n");
    }

    public static SpannableStringBuilder createRichText(String text) {
        if (TextUtils.isEmpty(text))
            text = "";
        
        // Tags are searched in this trimmed, decoded text, so their offsets match the builder made
        // from it.
        text = replaceHtml(text.trim());
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        List<EmotionTag> tags = getTags(ssb.toString());
        if (tags == null || tags.isEmpty())
            return ssb;
        
        for (EmotionTag tag: tags) {
            // A null span means the image is missing, undecodable or still downloading; the tag
            // then stays as plain text.
            ImageSpan span = getEmotionImageSpan(tag.tagName);
            if (span == null)
                continue;
            ssb.setSpan(span, tag.beginIdx, tag.endIdx,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        // Must run after the image spans are set, since it only wraps spans already in the
        // builder.
        addImageClickSpans(ssb);
        return ssb;
    }
    
    /**
     * Splits a relative path, e.g. "math/images/a.png" gives dir "math" and fileName "a.png", and
     * returns null whenever the file cannot be found or decoded.
     */
    private static BitmapDrawable createBitmap(String path) {
    	BitmapDrawable d = null;
    	String dir = path.substring(0, path.indexOf("/"));
    	String fileName = path.substring(path.lastIndexOf("/") + 1);
    	
    	File file = FileUtil.getFileByName(path);
    	if (file == null)
    		return null;
    	
    	//缓存images目录下的文件名列表
    	if (path.contains("/images/")) {
			try {
				// Only paths under /images/ are cached; the hospital names under fexam/ contain no
				// further '/', so a missing file there meets an empty list below and returns null.
				if (fileNamesByDir.get(dir) == null) {
					List<String> fileNames = new ArrayList<String>();
					String absolutePath = file.getAbsolutePath();
					// Lists the parent folder of the requested file, which works even when that
					// file itself does not exist.
					File[] files = new File(absolutePath.substring(0, absolutePath.lastIndexOf("/"))).listFiles();
					for (File f : files)
						fileNames.add(f.getName());
					fileNamesByDir.put(dir, fileNames);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	
    	/* 文件不存在时，按忽略大小写的文件名在已缓存的列表中重新查找 */
    	if (!file.exists()) {
    		List<String> fileNames = fileNamesByDir.get(dir);
    		if (fileNames == null)
    			fileNames = new ArrayList<String>();
        	boolean found = false;
        	int i = 0;
        	while (i < fileNames.size()) {
        		if (fileNames.get(i).equalsIgnoreCase(fileName)) {
        			found = true;
        			break;
        		}
        		i++;
        	}
        	if (!found)
        		return null;
    		// Swaps in the spelling found on disk, e.g. a request for "a.PNG" with "a.png" listed
    		// rebuilds the path as ".../images/a.png".
    		path = path.replace("/" + fileName, "/" + fileNames.get(i));
    		file = FileUtil.getFileByName(path);
    		if (file == null || !file.exists())
    			return null;
    	}
    	
    	Bitmap bp = null;
        try {
			FileInputStream fis = new FileInputStream(file);
			// decodeStream returns null for data it cannot read; getWidth then throws, the generic
			// handler sets bp to null and the method returns null.
			bp = BitmapFactory.decodeStream(fis);
			fis.close();
    		int width = bp.getWidth();
    		int textSize = MainApplication.getTextSize();
    		// Images narrower than the text size are stretched to a textSize square, e.g. width 20
    		// with textSize 40 gives 40x40; wider ones keep their own size.
    		if (width < textSize) {
	    		Bitmap bmpResized = Bitmap.createScaledBitmap(bp, textSize, textSize, false);
	            d = new BitmapDrawable(bmpResized);
	            d.setBounds(0, 0, textSize, textSize);
    		} else {
	            d = new BitmapDrawable(bp);
	            d.setBounds(0, 0, width, bp.getHeight());
    		}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
			Log.d("test", "跳出");
		} catch (Exception ex) {
			bp = null;
		}
        if (bp == null)
        	return null;
        d.setCallback(null);
        return d;
    }
    
    /**
     * URLs with a download running; the list is synchronized because the calling thread adds to it
     * while download threads clear it.
     */
    private static List<String> downloadingImages = Collections.synchronizedList(new ArrayList<String>());
    private static void downloadImage(final String imgurl) {
    	// A URL still listed is not fetched again, so repeated rendering of the same text does not
    	// start another thread for it.
    	if (downloadingImages.contains(imgurl)) {
    		return ;
    	}
    	downloadingImages.add(imgurl);
    	new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream in = null;
				FileOutputStream out = null;
				try {
					HttpParams httpParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
					HttpConnectionParams.setSoTimeout(httpParams, 10000);
					DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
					// The request goes over HTTPS, but the file name below is built from the
					// original imgurl, so it matches the name getEmotionImageSpan checks.
					HttpGet httpGet = new HttpGet(imgurl.replace("http://", "https://"));
					Log.i("wjd", imgurl);
					HttpResponse response = httpClient.execute(httpGet);
					HttpEntity entity = response.getEntity();
					if (entity != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						in = entity.getContent();
						out = new FileOutputStream(FileUtil
								.newFileByName("fexam/" + imgurl.replace("://", "_").replace("/", "_")));
						int length = -1;
						byte[] bytes = new byte[1024];
						while((length = in.read(bytes)) != -1) {
							out.write(bytes, 0, length);
						}
						out.flush();
						out.close();
						in.close();
						// Sent only after a 200 response with an entity has been written out
						// completely.
						MainApplication.getContext().sendBroadcast(new Intent(ACTION_DOWNLOAD_IMAGE));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Empties the whole list, not only this URL, so once any thread ends every URL
					// may be requested again.
					downloadingImages.clear();
					// Closing again after a finished download does nothing; after a failed one it
					// releases the streams.
					try {
						if (out != null)
							out.close();
						if (in != null)
							in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
    }

    private static ImageSpan getEmotionImageSpan(String tag) {
    	
    	if (MainApplication.isHospitalVersion()) {
    		//图片按地址缓存在本地，不存在时先下载
    		String tagName = "fexam/" + tag.replace("[", "").replace("]", "").replace("://", "_").replace("/", "_");
    		if (!FileUtil.exist(tagName)) {
    			downloadImage(tag.replace("[", "").replace("]", ""));
    			return null;
    		}
    		BitmapDrawable d = createBitmap(tagName);
    		if (d == null)
    			return null;
    		return new ImageSpan(d);
    	}
    	
    	// Otherwise images come from the current subject; with no subject selected no tag gets an
    	// image.
    	Subject subject = MainApplication.getInstance().getCurrentSubject();
    	if (subject == null)
    		return null;
    	String tagName = tag.replace("[", "").replace("]", "");
    	// e.g. subject key "k" and tag "[a.png]" give "k/images/a.png".
    	BitmapDrawable d = createBitmap(subject.getKey() + "/images/" + tagName);
    	if (d == null)
    		return null;
    	return new ImageSpan(d);
    }
    
    private static void addImageClickSpans(SpannableStringBuilder ssb) {
        ImageSpan spans[] = ssb.getSpans(0, ssb.length(), ImageSpan.class);
        for (final ImageSpan span : spans) {
            final Drawable source = span.getDrawable();
            ClickableSpan cs = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                	if (source!= null)
                		PhotoActivity.actionLuanch(MainApplication.getContext(), source);
                }
            };
            int start = ssb.getSpanStart(span);
            int end = ssb.getSpanEnd(span);
            // Click spans already overlapping this range are removed first, so the range keeps
            // only the new one.
            ClickableSpan[] prevCss = ssb.getSpans(start, end, ClickableSpan.class);
            if(prevCss.length!=0){
                for(ClickableSpan prevCs : prevCss){
                    ssb.removeSpan(prevCs);
                }
            }
            ssb.setSpan(cs, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
    
    private static List<EmotionTag> getTags(String text) {
		// Returns null rather than an empty list when the text is empty or nothing matches; the
		// caller checks for both.
		if (TextUtils.isEmpty(text))
			return null;
		List<EmotionTag> list = null;
		Pattern pat = Pattern.compile(E_PATTERN);
		Matcher m = pat.matcher(text);
		while (m.find()) {
			int s = m.start();
			int e = m.end();
			if (list == null)
				list = new ArrayList<EmotionTag>();
			EmotionTag tag = new EmotionTag();
			tag.beginIdx = s;
			tag.endIdx = e;
			//保留[,]，后面还原地址时再去掉
			tag.tagName = text.substring(s, e);
			list.add(tag);
		}
		return list;
	}
}
