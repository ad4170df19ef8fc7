/*
 * Decides at launch whether the game's H5 resources need refreshing and, if so, downloads and
 * unzips them while reporting progress and errors to the LaunchActivity. StartZIPChickVersion
 * reads the local version.json and compares its dotted version with DefConfig.BaseH5Version. A
 * newer server version, or no local version, leads to downloadGameRes; otherwise the game is
 * joined. A SiteFileFetch posts download progress to HANDLER_DownLoad_ZIP, and two timers watch
 * it: one fails if no progress message arrives within six seconds, and the other computes speed
 * every second and aborts after a run of very slow ticks. All state is static and shared, and the
 * timers, the handler and the version checks all use the activity stored in launch.
 */
package com.jh.starcasino.HotUpdate;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.facebook.FacebookSdk;
import com.jh.starcasino.DefConfig;
import com.jh.starcasino.DownLoad.SiteFileFetch;
import com.jh.starcasino.DownLoad.SiteInfoBean;
import com.jh.starcasino.LaunchActivity;
import com.jh.starcasino.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.json.JSONException;
import org.json.JSONObject;

public class ZIPUpdate {
	private static int LowNetworkType;
	private static boolean LocalVersionGet;
	private static boolean ServerVersionGet;
	private static LaunchActivity launch;
	private static String TAG = "★★ZIP★★";
	private static String[] LocalVersionList= new String[0];
	private static String[] ServerVersionList= new String[0];
	/**
	 * Stall watchdog, started with each check or download. It is cancelled by the first handler
	 * message, or by CheckVersion when no update is needed, so it only covers the wait before
	 * progress starts. When it fires it stops everything and sends error string language1010.
	 */
	private static CountDownTimer mZIPCountDownTimer = new CountDownTimer(6000, 1000) {
		public void onTick(long millisUntilFinished) {		
		}
		public void onFinish() {
			LowNetworkType = 0;
			if(mZIPDownLoadSpead != null)
				mZIPDownLoadSpead.cancel();
			StopDownLoad();
			Message mHandle = new Message();
			Bundle mData = new Bundle();
			mData.putString("Err", FacebookSdk.getApplicationContext().getString(R.string.language1010));
			mHandle.setData(mData);
			launch.HANDLER_error.sendMessage(mHandle);
		}
	};
	/**
	 * Speed monitor: each 1-second tick copies the bytes accumulated in lspead into spead and
	 * clears lspead, so spead is bytes per second. LowNetworkType counts consecutive ticks under
	 * 10 bytes, and the seventh such tick (7 > 6) stops the download and reports language1003.
	 * When its 10-second run ends, it restarts itself until downOK is set.
	 */
	private static CountDownTimer mZIPDownLoadSpead = new CountDownTimer(10000, 1000) {
		public void onTick(long millisUntilFinished) {
			spead = lspead;
			if(spead < 10)
				LowNetworkType += 1;
			else
				LowNetworkType = 0;
			if(LowNetworkType > 6)
			{
				StopDownLoad();
				Message mHandle = new Message();
				Bundle mData = new Bundle();
				mData.putString("Err", FacebookSdk.getApplicationContext().getString(R.string.language1003));
				mHandle.setData(mData);
				launch.HANDLER_error.sendMessage(mHandle);
				LowNetworkType = 0;
				mZIPDownLoadSpead.cancel();	
			}
			// The percentage is computed in long before the int cast. For example, csize 500000 of
			// Maxsize 2000000 gives 50000000 / 2000000 = 25%.
			if(csize != 0 && Maxsize != 0)
			{
				launch.Updatetext.setText((int) ((csize * 100) / Maxsize) + "%");
				launch.Updatetext2.setText(DefConfig.getShowInfoType(spead) + "/s    " + DefConfig.getShowInfoType(csize) + "/" + DefConfig.getShowInfoType(Maxsize));
				launch.Bar_Percentage.setProgress((int) ((csize * 100) / Maxsize));
			}
			lspead = 0;
		}
		public void onFinish() {
			if(!downOK) mZIPDownLoadSpead.start();
		}
	};
	/**
	 * Bytes received since the last speed tick. The handler adds to it and each tick clears it.
	 */
	private static long lspead = 0;
	private static long spead = 0;
	/**
	 * Size from the previous progress message, used to turn cumulative sizes into per-message
	 * deltas.
	 */
	private static long lastsize = 0;
	private static long csize = 0;
	private static long Maxsize =0;
	/**
	 * Handles SiteFileFetch messages: "lsize" is treated as the cumulative byte count, "msize" as
	 * the total size, and "done" as completion.
	 */
	public static Handler HANDLER_DownLoad_ZIP= new Handler(){
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if(mZIPCountDownTimer != null)	mZIPCountDownTimer.cancel();
			Bundle mData = msg.getData();
			boolean ztype = mData.getBoolean("done");
			launch.Bar_Percentage.setVisibility(View.VISIBLE);
			launch.Updatetext.setVisibility(View.VISIBLE);
			launch.Updatetext2.setVisibility(View.VISIBLE);
			csize = mData.getLong("lsize");
			long msize = mData.getLong("msize");
		if(!ztype)
		{
			lspead += csize - lastsize;
			lastsize = csize;
			// Maxsize is taken only from messages where both sizes are non-zero, so an early zero
			// total doesn't wipe a known size.
			if(csize != 0 && msize != 0 )
			{
				Maxsize=msize;
			}
		}
		else
		{
			StopDownLoad();
			downOK = true;
			File downloadfile = new File( DefConfig.preloadDownLoadZIPPath+"/"+ DefConfig.H5DownLoadName);
			if (downloadfile.exists())
			{
				// The finished file is accepted only when its length equals the last reported
				// total. Otherwise error language1009 is sent and nothing is unzipped.
				if(downloadfile.length() == Maxsize)
				{
					launch.Bar_Percentage.setProgress(100);
					launch.unzip(downloadfile, DefConfig.preloadPath() +DefConfig.getFileDirByUrl("http://egret/game/index.html"));
				}
				else
				{
					Message mHandle = new Message();
					Bundle mData1 = new Bundle();
					mData1.putString("Err", FacebookSdk.getApplicationContext().getString(R.string.language1009));
					mHandle.setData(mData1);
					launch.HANDLER_error.sendMessage(mHandle);
				}
			}
		}
		}
	};
	/**
	 * Set once a download completes. After that, downloadGameRes unzips the existing archive
	 * instead of downloading again, and the speed timer stops restarting.
	 */
	public static boolean downOK = false;
	private static SiteFileFetch ZIPDownloadFetch = null;
	/**
	 * The stall timer starts before anything is read. The local check runs first and the server
	 * check second, and only the second call to CheckVersion sees both flags set.
	 */
	public static void StartZIPChickVersion(LaunchActivity act) {
		mZIPCountDownTimer.start();
		launch = act;
		LocalVersionGet = false;
		ServerVersionGet = false;
		GetLocalVersionInfo(GetLocalVersion());
		GetServerVersionInfo(DefConfig.BaseH5Version);
	}
	
	 /**
	  * Returns the whole file as a string, or an empty string when it can't be read, which the
	  * caller treats as no local version.
	  */
	 public static String GetLocalVersion()
	  {

	    String OldVersion = "";
	    String path = DefConfig.preloadPath() + "http/egret/game/version.json";

	    try
	    {
	      File f = new File(path);
	      Reader reader = new InputStreamReader(new FileInputStream(f), "utf-8");
	      StringBuffer sb = new StringBuffer();
	      int ch;
	      while((ch = reader.read()) != -1)
	      {
	        sb.append((char) ch);
	      }
	      reader.close();
	      OldVersion = sb.toString();
	    }
	    catch (IOException e)
	    {
	      Log.e(TAG, "读取本地版本路径:" + path);
	      Log.e(TAG, "读取本地版本失败原因:" + e.toString());
	    }
	    return OldVersion;
	  }
	 /**
	  * An empty string starts a full download without any comparison. Unparsable JSON or a missing
	  * "version" key runs launch.Run() and leaves LocalVersionGet false, so the later CheckVersion
	  * call does nothing.
	  */
	 private static void GetLocalVersionInfo(String localVersionJson)
	  {
		 if(!"".equals(localVersionJson))
		 {
			 String Version_string = "";
			    try
			    {
			      JSONObject jsonObject = new JSONObject(localVersionJson);
			      Version_string = jsonObject.getString("version");
			      Log.d(TAG, "本地版本号：" + Version_string);
			      
			      // split takes a regex, so the dot is escaped; "1.2.10" becomes ["1", "2", "10"].
			      LocalVersionList = Version_string.split("\\.");
			    }
			    catch(JSONException e)
			    {
			    	launch.Run();
			        return;
			     }  
			    LocalVersionGet = true;
			    CheckVersion();
		 }
		 else
		 {
			 Log.d(TAG, "没有本地版本直接下载.如果不是第一次下载，那么这里出现了问题!"); 
			 downloadGameRes();
		 }
		    
		   
	  }
	 public static void GetServerVersionInfo(String ServerVersion) 
	 {
		 ServerVersionList = ServerVersion.split("\\.");
		 ServerVersionGet = true;
		 CheckVersion();
	}
	 private static void CheckVersion()
	  {
		 if(LocalVersionGet && ServerVersionGet)
		 {
			 // A local version that splits into nothing is handled like a missing install and
			 // triggers a download. An empty server list skips the update and runs launch.Run().
			 if(LocalVersionList.length <= 0 )
			 {
				Log.d(TAG, "检查版本的时候显示没获取到本地的资源和版本信息，如果不是第一次进入游戏，那么这里出现了大问题!"); 
				downloadGameRes();
				return;
			 }
			 else
			 {
				if(ServerVersionList.length <= 0)
				{
					launch.Run();
					return;
				}
			 }
			 boolean neededToUpdate = false;
			 // true while every compared component is equal
			 boolean versionsEqual = true;

			    int compareLength = Math.min(LocalVersionList.length, ServerVersionList.length);
			    // Compares numerically, part by part, and stops at the first difference. Server
			    // 1.2.10 against local 1.2.9 updates at the third part because 10 > 9, a case that
			    // string comparison would get wrong.
			    for (int i = 0; i < compareLength; i++)
			    {
			      if (Integer.parseInt(ServerVersionList[i]) > Integer.parseInt(LocalVersionList[i]))
			      {
			        neededToUpdate = true;
			        versionsEqual = false;
			        break;
			      }
			      else if (Integer.parseInt(ServerVersionList[i]) < Integer.parseInt(LocalVersionList[i]))
			      {
			        neededToUpdate = false;
			        versionsEqual = false;
			        break;
			      }

			    }

			    // When the shared prefix is equal, a longer server version means an update (local
			    // 1.2, server 1.2.1), and a longer local version means none.
			    if (versionsEqual && (LocalVersionList.length != ServerVersionList.length))
			    {
			      if (ServerVersionList.length > LocalVersionList.length)
			        neededToUpdate = !neededToUpdate;
			      else if (ServerVersionList.length <= LocalVersionList.length) neededToUpdate = false;
			    }
			    if (neededToUpdate) 
			    {
			    	Log.d(TAG, "显示有新版本更新，如果没有，那么这里出现了大问题!");
			    	downloadGameRes();
			    }
			    else
			    {
			    	// No update is needed, so the stall timer is cancelled here before entering
			    	// the game; no download will cancel it.
			    	mZIPCountDownTimer.cancel();
			    	launch.joinGame();
			    }


		 } 
	  }
	
	  
	  /**
	   * The null checks let this run before any download exists, and cancelling both timers keeps
	   * them from reporting errors after a stop.
	   */
	  public static void StopDownLoad()
	  {
		  if(ZIPDownloadFetch != null)
		  ZIPDownloadFetch.siteStop();
		  if(mZIPCountDownTimer != null)
			  mZIPCountDownTimer.cancel();
		  if(mZIPDownLoadSpead != null)
			  mZIPDownLoadSpead.cancel();
	 }
   
	   /**
	    * Stops any earlier fetch and timers first, so a previous download and its timers don't run
	    * alongside the new one.
	    */
	   private static void downloadGameRes(){
		   DefConfig.SendPoint(1);
		   StopDownLoad();
		   if(!downOK)
		   {
			   try {
				   mZIPCountDownTimer.start();
				   mZIPDownLoadSpead.start();
				   // The game folder is emptied and recreated before downloading, so the later
				   // unzip lands in an empty directory.
				   File gamedic = new File(DefConfig.preloadPath()+DefConfig.getFileDirByUrl("http://egret/game/index.html"));
				   if (gamedic.exists()) {
					   LaunchActivity.deleteAllFilesOfDir(gamedic);
				   }
				   if (!gamedic.exists())
				   {
					   gamedic.mkdirs();
				   } 
				   File downloaddic = new File(DefConfig.preloadDownLoadZIPPath);
				   if(!downloaddic.exists())
				   {
					   downloaddic.mkdirs();
				   }
				   // Progress goes to HANDLER_DownLoad_ZIP and failures go to the activity's
				   // HANDLER_error.
				   SiteInfoBean bean = new SiteInfoBean(DefConfig.H5DownLoadPath, DefConfig.preloadDownLoadZIPPath, DefConfig.H5DownLoadName,1);
					 ZIPDownloadFetch = new SiteFileFetch(bean, HANDLER_DownLoad_ZIP,launch.HANDLER_error);
				   ZIPDownloadFetch.start();
			   }catch (Exception e){
				   e.printStackTrace( );
			   }
		   }
		   else
		   {
			   // The archive was already downloaded this run, so it is unzipped directly. If the
			   // file is gone, downOK is cleared and launch.Run() takes over.
			   try {
				   File downloadfile = new File(DefConfig.preloadDownLoadZIPPath+"/"+DefConfig.H5DownLoadName);
				   if (downloadfile.exists())
				   {
					   launch.unzip(downloadfile, DefConfig.preloadPath() +DefConfig.getFileDirByUrl("http://egret/game/index.html"));
				   } 
				   else
				   {
					   downOK = false;
					   launch.Run();
				   }
				   ZIPDownloadFetch = null;
			    } catch (Exception e) {
				   e.printStackTrace();
			    }
		   }
	 }
}
