/*
 * Renders rich text whose images arrive as HTML img tags pointing into an images_kdt folder. reGex
 * first rewrites each such tag into a [[absolute path]] marker; createRichText then finds those
 * markers with KDT_PATTERN, loads each file from the current subject's images_kdt directory,
 * scales it between the text size and the screen width, and adds a click span that passes the
 * drawable to PhotoActivity. Both steps need a current subject and resolve images against its key.
 * The file-name cache here is static and separate from EmotionUtil's.
 */
package com.zl.ksassist.util;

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
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmotionUtilKDT {
	
	/**
	 * The pattern is lazy, so each tag is its own match: "[[a]] x [[b]]" gives two. '.' stops at
	 * line breaks.
	 */
	private static final String KDT_PATTERN= "\\[\\[(.*?)\\]\\]";
	/**
	 * Matches "<img" up to the first "/>"; a tag closed by a bare ">" is not matched and stays in
	 * the text.
	 */
	private static final String PATTERN = "<img([^>]*)(/>)";
	/**
	 * Keyed by subject key and filled once per key from the images_kdt listing.
	 */
	private static Map<String, List<String>> fileNamesByDir = new HashMap<String, List<String>>();
	
	public static String reGex(String string) {
		
		if(TextUtils.isEmpty(string)){
			string= "";
		}
		Subject subject = MainApplication.getInstance().getCurrentSubject();
    	if (subject == null)
    		return string;
        List<EmotionTag> tags = getTags(string, PATTERN);
        if (tags == null || tags.isEmpty())
            return string;
        for (EmotionTag tag : tags) {
        	// Only img tags whose text contains "images_kdt" are rewritten; the others stay as
        	// HTML.
        	int begin = tag.tagName.indexOf("images_kdt");
        	if(begin >= 0){
        		int end = tag.tagName.indexOf("\"", begin);
            	// src runs from "images_kdt" to the next double quote, e.g. src="images_kdt/a.png"
            	// gives "images_kdt/a.png"; backslashes are then removed.
            	String src =tag.tagName.substring(begin, end);
            	src = src.replace("\\", "");
            	String path = subject.getKey() + "/" +src;
        		File file = FileUtil.getFileByName(path);
        		// e.g. key "k" gives "[[" + absolute path of "k/images_kdt/a.png" + "]]", the form
        		// KDT_PATTERN looks for; every identical tag in the string is replaced.
        		String url = "[["+file.getAbsolutePath()+"]]";
        		string = string.replace(tag.tagName, url);
        	}
         
        }
        return string;
    }
	
	 /**
     * 转换html特殊字符
     */
    private static String replaceHtml(String html) {
    	// Unlike EmotionUtil, <br> tags are left as they are. "&amp;" goes last, so "&amp;lt;"
    	// ends as "&lt;" and is not decoded twice.
    	return html.replaceAll("&quot;", "\"")
    			.replaceAll("&lt;", "<")
    			.replaceAll("&gt;", ">")
    			.replaceAll("&nbsp;", " ")
    			.replaceAll("&amp;", "&");
    }

    public static SpannableStringBuilder createRichText(String text) {
        if (TextUtils.isEmpty(text))
            text = "";
        
        // Only [[...]] markers are recognized, so text holding img tags needs reGex first.
        text = replaceHtml(text.trim());
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        List<EmotionTag> tags = getTags(ssb.toString(), KDT_PATTERN);
        if (tags == null || tags.isEmpty())
            return ssb;
        
        for (EmotionTag tag: tags) {
            ImageSpan span = getEmotionImageSpan(tag.tagName);
            if (span == null)
                continue;
            ssb.setSpan(span, tag.beginIdx, tag.endIdx,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        addImageClickSpans(ssb);
        return ssb;
    }
    public static int getScreenWidth() {
   
        // Screen width in pixels, used as the upper bound for image width.
        return MainApplication.getContext().getResources().getDisplayMetrics().widthPixels;
    }
    protected static int dp2px(int dp) {
        float scale = MainApplication.getContext().getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating to round to the nearest pixel, e.g. 10dp at density 1.33 is
        // 13.3, plus 0.5 gives 13.8, returned as 13.
        return (int) (dp * scale + 0.5f);
    }
    /**
     * Same case-insensitive file lookup as EmotionUtil.createBitmap, but for /images_kdt/, and the
     * picture is shown at double size and then kept within bounds.
     */
    private static BitmapDrawable createBitmap(String path) {
    	BitmapDrawable d = null;
    	String dir = path.substring(0, path.indexOf("/"));
    	String fileName = path.substring(path.lastIndexOf("/") + 1);
    	
    	File file = FileUtil.getFileByName(path);
    	if (file == null)
    		return null;
    	
    	//缓存images_kdt目录下的文件名列表
    	if (path.contains("/images_kdt/")) {
			try {
				if (fileNamesByDir.get(dir) == null) {
					List<String> fileNames = new ArrayList<String>();
					String absolutePath = file.getAbsolutePath();
					File[] files = new File(absolutePath.substring(0, absolutePath.lastIndexOf("/"))).listFiles();
					for (File f : files)
						fileNames.add(f.getName());
					fileNamesByDir.put(dir, fileNames);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	
    	//文件不存在时，按忽略大小写的文件名重新查找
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
    		path = path.replace("/" + fileName, "/" + fileNames.get(i));
    		file = FileUtil.getFileByName(path);
    		if (file == null || !file.exists())
    			return null;
    	}
    	
    	Bitmap bp = null;
        try {
			FileInputStream fis = new FileInputStream(file);
			bp = BitmapFactory.decodeStream(fis);
			fis.close();
			
			// Starts from double the bitmap size, e.g. 100x50 becomes 200x100 before the bounds
			// below.
			int width = bp.getWidth() *2;
  		    int height = bp.getHeight() *2;
  		  int textSize = MainApplication.getTextSize();
  		  double tempWidth = width;
  		  double tempHeight = height;
  		int maxWidth = (getScreenWidth() - dp2px(16));
  		  
  		  //过大过小的图片的处理
  		  if(width<textSize){
  			double textSizeDouble = textSize;
  			tempHeight = height * (textSizeDouble / width);
  			tempWidth = textSize;
  			
  			 width = (int) tempWidth;
  			height = (int) tempHeight;
  		  }else if(width>maxWidth){
  			double maxWidthDouble = maxWidth;
  			tempHeight = height * (maxWidthDouble / width);
  			tempWidth = getScreenWidth() - dp2px(16);
  			
  			 width = (int) tempWidth;
			height = (int) tempHeight;
  		  }
  		  
  		  // Sizes between the two bounds keep the doubled size.
  		  Bitmap bmpResized = Bitmap.createScaledBitmap(bp,width,height,
                    false);
            d = new BitmapDrawable(bmpResized);
            d.setBounds(0, 0, width, height);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
			Log.d("test", "跳出");
		} catch (Exception ex) {
			// A null decode fails at getWidth and ends here, so the method returns null.
			bp = null;
		}
        if (bp == null)
        	return null;
        d.setCallback(null);
        return d;
    }
    private static ImageSpan getEmotionImageSpan(String tag) {
    	
    	Subject subject = MainApplication.getInstance().getCurrentSubject();
    	if (subject == null)
    		return null;
    	int index = tag.lastIndexOf("/");
    	
    	// Keeps the file name after the last '/', slash included: "[[/x/k/images_kdt/a.png]]"
    	// gives "/a.png", which is then joined to the subject key.
    	String tagName = tag.substring(index).replace("]]", "");
    	
    	BitmapDrawable d = createBitmap(subject.getKey() + "/images_kdt" + tagName);
    	
    	if (d == null)
    		return null;
    	return new ImageSpan(d);
    }
    
    private static void addImageClickSpans(SpannableStringBuilder ssb) {
        // Each image range gets one click span that passes its drawable to PhotoActivity, after
        // any overlapping click spans are removed.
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
            ClickableSpan[] prevCss = ssb.getSpans(start, end, ClickableSpan.class);
            if(prevCss.length!=0){
                for(ClickableSpan prevCs : prevCss){
                    ssb.removeSpan(prevCs);
                }
            }
            ssb.setSpan(cs, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
    
    /**
     * Returns null when text is empty or nothing matches; each match keeps its start, end and full
     * text, delimiters included.
     */
    private static List<EmotionTag> getTags(String text,String pattern) {
		if (TextUtils.isEmpty(text))
			return null;
		List<EmotionTag> list = null;
		Pattern pat = Pattern.compile(pattern);
		Matcher m = pat.matcher(text);
		while (m.find()) {
			int s = m.start();
			int e = m.end();
			if (list == null)
				list = new ArrayList<EmotionTag>();
			EmotionTag tag = new EmotionTag();
			tag.beginIdx = s;
			tag.endIdx = e;
			tag.tagName = text.substring(s, e);
			list.add(tag);
		}
		return list;
	}
}
