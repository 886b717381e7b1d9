/*
 * Resolves the host app's resources by name and type through `getIdentifier` on the context's
 * package name, so callers need no compile-time R constants. Styleable arrays are instead read by
 * reflection on the package's R class, because `getIdentifier` returns a single int. The class
 * also turns registration type codes into localized text. `OverrideLayout` reads the login
 * background mode from `GMStatic`'s config and fills a `FrameLayout` with a looping video or an
 * image, falling back to the bundled raw resources `videobg` and `imagebg` when no downloaded file
 * is found.
 */
package com.lornevio.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lornevio.sdk.GMStatic;
import com.lornevio.sdk.module.CustomVideoView;

import java.io.File;
import java.lang.reflect.Field;

public class Res {

	private static File videobgfile;

	public static int layout(Context context, String name) {
		// `getIdentifier` returns 0 when no resource of that name and type exists, and every
		// lookup below shares that result.
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}
	
	public static int Id(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}
	
	public static String getString(Context context, String name) {
		// A missing name yields ID 0, and `getString(0)` throws `Resources.NotFoundException`.
		return context.getString(Res.string(context, name));
	}
	public static int string(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	public static int drawable(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
	
	public static int raw(Context context,String name){
		return context.getResources().getIdentifier(name,"raw",context.getPackageName());
	}
	
	public static int color(Context context, String name){
		return context.getResources().getIdentifier(name,"color",context.getPackageName());
	}
	
	public static int style(Context context, String name){
		return context.getResources().getIdentifier(name,"style",context.getPackageName());
	}
	
	public static int anim(Context context, String name){
		return context.getResources().getIdentifier(name,"anim",context.getPackageName());
	}
	
	public static int get(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
	
	public static int dimen(Context context,String name){
		return context.getResources().getIdentifier(name,"dimen",context.getPackageName());
	}
	
	public static int attr(Context context,String name){
		return context.getResources().getIdentifier(name,"attr",context.getPackageName());
	}
	
	public static int[] styleable(Context context,String name){
		return get(name, "styleable",context.getPackageName());
	}
	
	/**
	 * Nested classes of R are named like "pkg.R$styleable", so splitting on "$" and comparing the
	 * second part finds the right one. The field is static, so the object passed to `f.get` is
	 * ignored. Any failure, or no matching class, returns null.
	 */
	private static int[] get(String id, String className, String packageName){
	    try {
	        Class<?> cls = Class.forName(packageName + ".R");
	        Class<?> subclass = null;
	        Class<?>[] classes = cls.getClasses();
	        for(int i=0;i<classes.length;i++ ) {
	            String name = classes[i].getName();
	            String[] s = name.split("\\$");
	            if(s.length<2) continue;
	            if(s[1].equals(className)) {
	                subclass = classes[i];
	                break;
	            }
	        }
	        if(subclass!=null) {
	            Field f = subclass.getField(id);
	            return  (int[]) f.get(id);
	        } else {
	            return null;
	        }
	    } catch (Exception e) {
	        return null;
	    }
	}

	
	public static String regTypeText(Context context,int regtype){
		String text="unknown";
		// Only the five codes listed map to a string resource named "regtype" plus the code, so
		// 1001 reads "regtype1001"; every other value keeps "unknown".
		switch(regtype){
		case 1:{
			text=context.getString(string(context,"regtype1"));
			break;
		}
		case 1001:
			text=context.getString(string(context,"regtype1001"));
			break;
		case 1003:
			text=context.getString(string(context,"regtype1003"));
			break;
		case 1000:
			text=context.getString(string(context,"regtype1000"));
			break;
		case 1007:
			text=context.getString(string(context,"regtype1007"));
			break;
		}
		return text;
		
	}
	
	/**
	 * 读取覆盖的视频背景或者图片背景
	 * @param context
	 * @param mLayout  添加视频的父视图。
	 */
	@SuppressLint("NewApi")
	public static void OverrideLayout(Context context,FrameLayout mLayout){
		// Mode 0 and unlisted values leave the layout unchanged. Mode 1 plays the bundled video, 2
		// plays the downloaded video or else the bundled one, 3 shows the bundled image, and 4
		// shows the downloaded image or else the bundled one.
		switch(GMStatic.getGMConfig().getLogin_videobgMode()){  
		case 0:  
			break;  
		case 1:  
			// The video is addressed by its numeric resource ID in an android.resource URI.
			setVideoBg(context,mLayout,"android.resource://"+context.getPackageName()+"/"+Res.raw(context, "videobg"));
			break;  
		case 2: {
			String path="";
			String url=GMStatic.getGMConfig().getLogin_videobgUrl();
			if(url!=null && !url.equals("") && url.length()>0){
				// The local file is named after the last URL segment: ".../x/bg.mp4" gives
				// "/sdcard/lornevio/bg.mp4".
				path = Comm.GMPath+url.substring(url.lastIndexOf("/")+1, url.length());
				// The File is kept in a static field and rebuilt when the configured URL names
				// another file.
				if(videobgfile==null || !videobgfile.getPath().equals(path))
					videobgfile= new File(path);
				// When the named file has not been downloaded, the bundled video is played
				// instead.
				if(!videobgfile.exists())
					path="android.resource://"+context.getPackageName()+"/"+Res.raw(context, "videobg");
			}else{
				path="android.resource://"+context.getPackageName()+"/"+Res.raw(context, "videobg");
			}
			setVideoBg(context,mLayout,path);
			break; 
		}
		case 3:
			// The image is looked up among raw resources, not drawables, and set by its ID.
			mLayout.setBackgroundResource(Res.raw(context, "imagebg"));
			break; 
		case 4: {
			String tpath="";
			String url=GMStatic.getGMConfig().getLogin_videobgUrl();
			if(url!=null && !url.equals("") && url.length()>0){
				// Builds the local path the same way as mode 2, but creates a new `File` on every
				// call instead of reusing the static one.
				tpath = Comm.GMPath+url.substring(url.lastIndexOf("/")+1, url.length());
				File file=new File(tpath);
				if(file.exists()){
					// `createFromPath` decodes the image file at this path into a drawable.
					mLayout.setBackground( Drawable.createFromPath(tpath));
				}else{
					mLayout.setBackgroundResource(Res.raw(context, "imagebg"));
				}
			}else{
				mLayout.setBackgroundResource(Res.raw(context, "imagebg"));
			}
			break;
		}
		default:
			break; 
		}
	}

	/**
	 * Creates a new video view on each call and adds it to `mLayout`, so each call adds one more
	 * view. Playback starts before the completion listener is set, and the listener then restarts
	 * the video each time it ends.
	 */
	private static void setVideoBg(Context context,FrameLayout mLayout,String videoPath) {
		final CustomVideoView videoview;
		videoview = new CustomVideoView(context);
		RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		layoutparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutparams.addRule(RelativeLayout.ALIGN_PARENT_START);
		layoutparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		videoview.setLayoutParams(layoutparams);
		videoview.setVideoURI(Uri.parse(videoPath));
		videoview.start();
		videoview.setOnCompletionListener(
			new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					videoview.start();//循环播放
		        }
			}
		);
		mLayout.addView(videoview);
	}
}
