/*
 * Stateless static helpers for Android code: they build dialogs and toasts, serialize objects with
 * Gson, read the package's version and name, check mobile and wifi connectivity, build storage
 * paths and drain input streams. `getDefaultCaremaPath` is the base for both `getBaseImagesPath`
 * and `AppConfiguration.FILE_PATH`. `getPackname` is what `AppConfiguration.init` compares
 * against. The only shared state is the compiled file-name pattern.
 */
package no.melnebex.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.regex.Pattern;

public class CommonUtil {
	/**
	 * The character class matches backslash, slash, colon, asterisk, question mark, double quote,
	 * the two angle brackets and pipe, which are the characters `filenameFilter` strips.
	 */
	private static Pattern FilePattern = Pattern.compile("[\\\\/:*?\"<>|]");

	/**
	 * Only creates and titles the dialog; the caller must call `show()` on it. A null message
	 * becomes an empty title.
	 */
	public static AlertDialog loadProgressDialog(Context mContext, String msg){ 
		if(mContext==null){
			throw new IllegalArgumentException("The context should not null");
		}

		if(msg==null){
			msg = "";
		}
		ProgressDialog dialog = new ProgressDialog(mContext);
		dialog.setTitle(msg);
		return dialog;
	}
	
	/** 
     * 转化成Json
     * 
     */
	public static String objectToJson(Object src) {
		if(src==null){
			throw new IllegalArgumentException("The object should not null");
		}
		// A new Gson instance with default settings is built on each call, so output uses Gson's
		// default field naming and omits null fields.
		Gson gson = new Gson();
		String json = gson.toJson(src);
		return json;
    }
	
	/**
	 * Get the current version code of Application
	 */
	public static int getCurrentVersionCode(Context ctx){
        // Stays 0 if the package cannot be found.
        int versionNumber = 0;
        PackageManager packageManager = ctx.getPackageManager();
        PackageInfo packInfo;
        try {
                packInfo = packageManager.getPackageInfo(ctx.getPackageName(),0);
                versionNumber = packInfo.versionCode;    
        } catch (PackageManager.NameNotFoundException e) {
                Log.d("gets VersionCode", e.getMessage());
        }
        return versionNumber;
	}
	
	
	public static String getCurrentVersionName(Context ctx){
        // "1.0" is returned when the package lookup fails.
        String versionName = "1.0";
        PackageManager packageManager = ctx.getPackageManager();
        PackageInfo packInfo;
        try {
                packInfo = packageManager.getPackageInfo(ctx.getPackageName(),0);
                versionName = packInfo.versionName;   
        } catch (PackageManager.NameNotFoundException e) {
                Log.d("gets VersionName", e.getMessage());
        }
        return versionName;
	}
	
	/**
     * Check the network
     */
    public static boolean isConnecting(Context context){
            // Never changed, so the fallback return below is always false.
            boolean networkConnected = true; 
            try {
                    ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (conMan == null) return true;
                    // A device without one of these networks gets no info for it, which counts as
                    // not connected.
                    NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null ? null : conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
                    NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null ? null : conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                    // Either network type in the CONNECTED or CONNECTING state counts as online.
                    // For example, wifi CONNECTING with mobile DISCONNECTED gives true.
                    if(mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING||wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)
                            return true;
            } 
            catch (Exception e) {                 
                    e.printStackTrace();
            }
            // Reached when neither network is up or when an exception was caught, and returns
            // false.
            return !networkConnected;
    }
    
    public static String getDefaultCaremaPath(){
    	// With external storage present this yields the storage root plus "/DCIM/Camera/", for
    	// example "/storage/emulated/0/DCIM/Camera/". Without it the method returns null.
    	StringBuffer path = new StringBuffer();
		if (Utils.hasSDCard()) {
			File sdCardDir = Environment.getExternalStorageDirectory();
			path.append(sdCardDir);
			path.append("/DCIM/Camera/");
    	}else{
    		path = null;
    	}
		return path==null?null:path.toString();
    }
    
    // Reads the stream to its end, then closes it
    public static byte[] inputStream2Byte(InputStream inStream)
    {
        byte[] buf;
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The stream is read in 4096-byte chunks until `read` returns -1. The same variable is
            // then reused to hold the full result.
            buf = new byte[4096];
            int n;
            while ((n = inStream.read(buf)) != -1)
                out.write(buf, 0, n);
            buf = out.toByteArray();
            if (inStream != null)
            {
                // The stream is closed only after a complete read; any exception makes the method
                // return null.
                inStream.close();
            }
            System.out.println("bytte......>" + buf.length);
        }
        catch (Exception e)
        {
            buf = null;
        }
        return buf;
    }
    
    public static String getPackname(Context context) {
    	// Stays "" if the lookup fails, which `AppConfiguration.init` treats as an unknown
    	// package.
    	String packname ="";
        try {
                PackageInfo pi=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                packname = pi.packageName;
        } catch (PackageManager.NameNotFoundException e) {
                Log.d("error get packagename: ", e.getMessage());
        }
		return packname;
    }
    
    public static String getBaseImagesPath(Context cxt){
		StringBuffer path = new StringBuffer();
		// Appends the separator and ".hseq" and another separator to the camera path. The context
		// argument is not read.
		path.append(getDefaultCaremaPath());
		path.append(File.separator) ;
		path.append(".hseq");
		path.append(File.separator) ;
		return path.toString();
	}
    
    public static String filenameFilter(String str){
    	// Null input returns null. Otherwise every matched character is removed, for example
    	// "a/b:c?.pdf" becomes "abc.pdf".
    	return str==null?null:FilePattern.matcher(str).replaceAll("");
	}
    
    public static void showToast(Context context, String msg){
    	// Shows the message as a long-duration toast, centred on screen.
    	Toast toast=Toast.makeText(context, msg,Toast.LENGTH_LONG);  
	    toast.setGravity(Gravity.CENTER, 0, 0); 
	    LinearLayout toastView = (LinearLayout) toast.getView();   
	    // Text toasts have no view of their own on newer platforms (and under Robolectric).
	    if (toastView != null) {
	    // Assumes the toast layout's first child is its `TextView`. A single-argument
	    // `setTextSize` is in sp, so the text is shown at 23 sp.
	    TextView toastTextView = (TextView) toastView.getChildAt(0);  
	    toastTextView.setTextSize(23);
	    }
	    toast.show();
    }
    
}
