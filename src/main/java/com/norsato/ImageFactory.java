/*
 * Keeps image files in the application's private storage. load decodes one into a Bitmap, retrying
 * once at reduced size after running out of memory; save writes through a temporary file, or only
 * refreshes the timestamp when no data arrives. isOverdue calls a file stale after a day without a
 * write or touch.
 */
package com.norsato;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.norsato.tern.util.Misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageFactory {
	
	/**
	 * One day in milliseconds: 60*60*1000*24 = 86,400,000, which fits in an int.
	 */
	private static final int CACHE_TIME=60*60*1000*24;
	
	private Application m_AppContext;
	
	public ImageFactory(Application context) {
		m_AppContext=context;
	}
	
	public Bitmap load(String filename){
		return load(filename,null);
	}
	
	public Bitmap load(String filename,BitmapFactory.Options opt){
		Bitmap result=null;
		InputStream input=null;
		try {
			input=m_AppContext.openFileInput(filename);
			result=BitmapFactory.decodeStream(input, null, opt);
		} catch (OutOfMemoryError e) {
			// Only a call without options retries, once, with inSampleSize 2; the retry has
			// options set, so a second failure is only logged and yields null.
			System.gc();
			if(opt==null){
				// wait a moment, then retry once with downsampling
				synchronized (this) {
					try {
						this.wait(3000);
					} catch (InterruptedException ex) {
						Misc._Logger.warn(ex.toString(), ex);
					}
				}
				opt=new BitmapFactory.Options();
				opt.inSampleSize=2;
				Toast.makeText(m_AppContext, "内存不足", Toast.LENGTH_LONG).show();
				result=load(filename,opt);
			}else{
				Misc._Logger.error(e.toString(), e);
			}
		} catch (FileNotFoundException e) {
			Misc._Logger.warn(e.toString(), e);
		}finally{
			if(input!=null)
				try {
					input.close();
				} catch (IOException e) {
					Misc._Logger.warn(e.toString(), e);
				}
		}
		return result;
	}
	
	public void save(String filename,InputStream input)throws IOException{
		// The else pairs with the inner if, so it runs only for a non-empty name with null input;
		// an empty name does nothing.
		if(!Misc.isEmpty(filename))if(input!=null){
			FileOutputStream output=m_AppContext.openFileOutput(filename+".tmp", Context.MODE_PRIVATE);
			try{
				byte[] b=new byte[1024];
				int t=input.read(b);
				while(t>0){
					output.write(b, 0, t);
					t=input.read(b);
				}
			}finally{
				output.close();
			}
			File stream=m_AppContext.getFileStreamPath(filename+".tmp");
			File old=m_AppContext.getFileStreamPath(filename);
			boolean isReplaced=false;
			// An empty download keeps the old file but touches it, and the temporary file is then
			// deleted because isReplaced stays false.
			if(stream.length()>0){
				if(old.exists())old.delete();
				isReplaced=stream.renameTo(new File(stream.getAbsolutePath().replace(".tmp", "")));
			}else{
				if(old.exists())old.setLastModified(System.currentTimeMillis());
			}
			if(!isReplaced)stream.delete();
		}else{
			File file=m_AppContext.getFileStreamPath(filename);
			if(file.exists()){
				file.setLastModified(System.currentTimeMillis());
			}
		}
	}
	
	public boolean isOverdue(String filename){
		File file=m_AppContext.getFileStreamPath(filename);
		return !file.exists()|| System.currentTimeMillis() - file.lastModified()> CACHE_TIME;
	}
	
	public File getFile(String filename){
		return m_AppContext.getFileStreamPath(filename);
	}
	
	public boolean isExist(String filename){
		File file=m_AppContext.getFileStreamPath(filename);
		return file.exists();
	}
}
