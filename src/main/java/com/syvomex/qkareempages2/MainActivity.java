package com.syvomex.qkareempages2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * installState is a state code that onCreate sets and the click listener reads: 0 = too little
 * space, 1 = main folder or package missing, 2 = image folder present so copying is allowed, 3 =
 * image folder missing.
 */
public class MainActivity extends Activity {
	
	int installState = 0;
	private String baseDir = "";
	private String imgDir = "";
	File file = null;
	File imgFile = null;
	int quran_version = -1;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/QKareem/";
        imgDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/QKareem/img/2";
        file = new File(baseDir);
        imgFile = new File(imgDir);
        
        Button install = findViewById(R.id.button1);
        File sdcard = new File(Environment.getExternalStorageDirectory().getAbsolutePath());

        // The space check runs first, so state 0 wins over the folder checks.
        if(megabytesAvailable(sdcard) < 50){
        	Toast.makeText(MainActivity.this,"Insufficient Space, Please free up then try again || مساحة غير كافية في القرص الرجاء افراغ بعضا من المساحة والمحاولة مرة اخرى", Toast.LENGTH_LONG).show();
        	installState = 0; // insufficient space
        }
        else if(!file.exists()){
        	Toast.makeText(MainActivity.this,"Main Folder does not exists, please install the program first || المجلد الرئيسي غير موجود, الرجاء تثبيت برنامج القران الكريم اولا", Toast.LENGTH_LONG).show();
        	installState = 1; // directory does'nt exist, app not installed
        }
        else if(!imgFile.exists()){
        	// getVersion sets installState to 1 when the package lookup fails. The check below
        	// keeps that 1 instead of overwriting it with 3.
        	quran_version = getVersion();
        	if(quran_version < 9){
        		Toast.makeText(MainActivity.this,"Please install Program version 1.08 or higher first before installing the pages || الرجاء تثبيت نسخة برنامج القران الكريم رقم 1.08 او اعلى اولا قبل تحميل الصفحات", Toast.LENGTH_LONG).show();
            }
        	if(installState != 1)
        		installState = 3; // image directory missing
        }
        else{
        	installState = 2; // directory already exists
        }
        
        install.setOnClickListener(install_listener);
    }
    
    private View.OnClickListener install_listener = new View.OnClickListener(){
		public void onClick(View v) {
			try{
				if(installState == 2){ // 2 means folder installed
					MainActivity.copyPages extractor = new  copyPages(MainActivity.this);
					// Call onPreExecute(), doInBackground(), onPostExecute() 
					extractor.execute();
				}
				else if(installState == 0) // 0 means insufficient space
					Toast.makeText(MainActivity.this,"Insufficient Space, Please free up then try again || مساحة غير كافية في القرض الرجاء افراغ بعضا من المساحة والمحاولة مرة اخرى", Toast.LENGTH_LONG).show();
				else if(installState == 1) // 1 means program not installed
					Toast.makeText(MainActivity.this,"Main Folder does not exists, please install the program first || المجلد الرئيسي غير موجود, الرجاء تثبيت برنامج القران الكريم اولا", Toast.LENGTH_LONG).show();
				else if(installState == 3) // 3 means the image folder is missing and pages installation is not allowed
					Toast.makeText(MainActivity.this,"Please install Program version 1.08 or higher first before installing the pages || الرجاء تثبيت نسخة برنامج القران الكريم رقم 1.08 او اعلى اولا قبل تحميل الصفحات", Toast.LENGTH_LONG).show();
			}catch(Throwable t){
				Toast.makeText(MainActivity.this,"Request failed:" + t.toString(),Toast.LENGTH_LONG).show();
			}
		}
	};
	
	/**
	 * Free space in MiB. The cast to long keeps the product from overflowing int. For example,
	 * 4096-byte blocks × 25600 free blocks = 104857600 bytes = 100.0.
	 */
	public static float megabytesAvailable(File f) {
        StatFs stat = new StatFs(f.getPath());
        long bytesAvailable = (long)stat.getBlockSize() * stat.getAvailableBlocks();
        return bytesAvailable / (1024.f * 1024.f);
    }
	
	private class copyPages extends AsyncTask<String, Void, String> {
		private Context context;
		ProgressDialog progress;
		
		public copyPages(Context cxt) {
			this.context = cxt;
			progress = new ProgressDialog(context);
		}
		
		/**
		 * This replaces the dialog built in the constructor. Only this one is dismissed later.
		 */
		protected void onPreExecute() {
	        // NOTE: You can call UI Element here.
	        // Start Progress Dialog (Message)
			progress = ProgressDialog.show(context, "", "Please wait while files are being copied || الرجاء الانتظار ريثما يتم نسخ الملفات", true);
	    }
		
		@Override
		protected String doInBackground(String... params){
			// A failed copy returns its error, which onPostExecute shows instead of the success toast.
			try {
				copyPages();
			} catch (IOException e) {
				e.printStackTrace();
				return e.toString();
			}
			
			return null;
		}
		
		@Override
	    protected void onPostExecute(String result) {
			try{
				progress.dismiss();
				progress = null;
				if(result != null)
					Toast.makeText(MainActivity.this,"Request failed:" + result,Toast.LENGTH_LONG).show();
				else
					Toast.makeText(MainActivity.this, "Pages has been installed successfully, Thank you!!! || لقد تم تثبيت الصفحات بنجاح, شكرا لك", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				// ignore failures, just don't show the toast
			}
	    }
	}
	
	private void copyPages() throws IOException{
		AssetManager am = getAssets();
		byte[] b = new byte[1024];
		int r = 0;
		// binarySearch needs a sorted array, so the asset list is sorted first.
		String[] Files = am.list("");	
		Arrays.sort(Files);
		// Looks for "0.img" through "604.img". Any name not among the assets is skipped.
		for(int i=0; i<605; i++){
			String fn = String.format("%d.img", i);
			if(Arrays.binarySearch(Files , fn) < 0)
				continue;

			File dstFile = new File(imgDir, fn);
			OutputStream os = new FileOutputStream(dstFile);
			dstFile.createNewFile();

			InputStream is = null;
			try {
				is = am.open(fn);
				// The data is copied in 1024-byte chunks. Only r bytes are written because the last
				// read can return a partial buffer.
				while (true) {
					r = is.read(b);
					if (r == -1)
						break;
					os.write(b, 0, r);
				}
				os.flush();
			} catch (IOException e) {
				dstFile.delete(); // a partial page is not left behind
				throw e;
			} finally {
				if (is != null)
					is.close();
				os.close();
			}
		}
	}
	
	private int getVersion(){
		try {
			// Reads the versionCode of this app's own package. On failure it returns -1 and sets
			// installState to 1.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			return pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Toast.makeText(this,"Main Folder does not exists, please install the program first || المجلد الرئيسي غير موجود, الرجاء تثبيت برنامج القران الكريم اولا", Toast.LENGTH_LONG).show();
        	installState = 1; // directory does'nt exist, app not installed
        	return -1;
		}
	}
}
