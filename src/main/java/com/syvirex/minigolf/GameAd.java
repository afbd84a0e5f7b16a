/*
 * Picks one game from a downloaded text list to promote, caches its image on external storage, and
 * remembers across runs which game was last shown, which were clicked and which are installed.
 * init stores the current game id and calls reset, which clears all state, creates the storage
 * folder, loads the two small state files and starts a background thread. That thread downloads
 * the list, sets the more-games URLs and the ad pid, then chooses the next unclicked, uninstalled
 * game and fetches its image. Callers read the results through the static getters and report
 * clicks with doGameAdClick.
 */
package com.syvirex.minigolf;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public abstract class GameAd {

	/**
	 * Returned by getGameAdPidById, and compared in SLDemoApplication.saveAdPid, to mean that no
	 * pid was found.
	 */
	public static final String AD_PID_NONE = "";

	private static final String GAME_IMG_URL_HEAD = "http://gamead.example/game_ad/list/";
	private static final String GAME_AD_PATH = ".droidga";
	private static final String GAME_AD_IMG_FILE_EXT = ".p";
	private static final String GAME_AD_IMG_TEMP_FILE = "_ad.p";
	private static final String GAME_LIST_URL = GAME_IMG_URL_HEAD + "game_list.txt";
	private static final String MORE_GAME_URL = "market://search?q=pub:\"Sample Games\"";

	/**
	 * Cleared by end(); the image download loop checks it after each chunk and gives up once it is
	 * false.
	 */
	private static boolean mIsRunning;
	private static int mCurGameId;
	/**
	 * Directory for cached images and state files, ending in a separator. It stays empty when no
	 * external storage path is found, so file names are then used without a directory.
	 */
	private static String mGameAdPath;

	private static String mMoreGameUrl;
	private static String mMoreGameUrl2;
	private static String mMoreGameWebUrl;
	/**
	 * Raw downloaded list text with CRLF turned into LF. Its first line is a comma-terminated id
	 * list, and later lines hold '#id#' entries parsed by getGameUrlById and getGameAdPidById.
	 */
	private static String mGameAdList;
	/**
	 * Comma-terminated ids such as '12,7,', searched for as 'id,'. mInstallGameIdList uses the
	 * same format.
	 */
	private static String mClickGameIdList;
	private static String mInstallGameIdList;

	private static String mLastShowGameUrl;
	private static int mLastShowGameId;
	private static String mAdMobPId;


	/**
	 * Both files sit inside mGameAdPath. The show file holds the last shown id and then the click
	 * list; the install file holds only the install list.
	 */
	private static final String GAME_AD_FILE_SHOW = "gad_gs";
	private static final String GAME_AD_FILE_INSTALL = "gad_install";

	public final static int NONE_GAME_ID = -1;		// 不显示游戏推广图，只显示更多游戏页面的
	/**
	 * Special ids whose list entries carry the more-games URLs instead of a promoted game.
	 */
	public final static int MORE_GAME_ID_NO1 = 0;
	public final static int MORE_GAME_ID_NO2 = -2;
	public final static int MORE_GAME_ID_WEB = -3;

	public static void init(int curGameId) {
		mCurGameId = curGameId;
		reset();
		Log.v("GameAd", "init(): lastShowGameId=" + mLastShowGameId + ",clickId=" + mClickGameIdList);
	}

	/**
	 * The order matters. createPath must set mGameAdPath before the load calls read files from it.
	 * The install list must be loaded before the current id is checked against it, or saving would
	 * overwrite the stored list with only this id.
	 */
	public static void reset() {
		mGameAdList = "";

		mMoreGameUrl = "";
		mMoreGameUrl2 = "";
		mMoreGameWebUrl = "";
		mLastShowGameUrl = "";
		mInstallGameIdList = "";
		mClickGameIdList = "";
		mGameAdPath = "";
		mAdMobPId = "";

		Log.v("GameAd", "init():createPath()");
		createPath();
		loadShowParam();
		loadInstallParam();
		// The market search URL is the default for all three more-game links until the downloaded
		// list overrides them.
		mMoreGameUrl = MORE_GAME_URL;
		mMoreGameUrl2 = MORE_GAME_URL;
		mMoreGameWebUrl = MORE_GAME_URL;

		// save curgameid to installed
		if (!isGameIdInstalled(mCurGameId)) {

			addGameIdToInstallList(mCurGameId);
			saveInstallParam();
		}

		work();
		mIsRunning = true;
	}

	public static void end() {
		mIsRunning = false;
	}

	public static String getMoreGameUrl() {
		return mMoreGameUrl;
	}

	public static String getMoreGameUrl2() {
		return mMoreGameUrl2;
	}
	
	public static String getMoreGameWebUrl() {
		return mMoreGameWebUrl;
	}

	/**
	 * 判断MoreGameUrl是否为web网页地址
	 */
	public static boolean isCallWebView(String moreGameUrl) {
		// 先判断MoreGameUrl地址. 分为两种，一种是market,一种是http
		String http = "http";
		// Expects at least four characters and compares the first four case-insensitively to
		// 'http'. So an 'HTTP:' address counts as web and a market-scheme address does not.
		String urlHead = moreGameUrl.substring(0, 4);

		return (urlHead.compareToIgnoreCase(http) == 0);
	}

	/**
	 * Runs the network and file work off the calling thread. Any exception is swallowed, so a
	 * failed download just leaves the defaults set by reset. A new game is chosen only when none
	 * is shown yet or the shown one was clicked; otherwise the stored id is kept and only its URL
	 * is looked up again in the fresh list.
	 */
	private static void work() {
			new Thread() {
				public void run() {
	     			try {
	     					// 下载最新的游戏配置文件
	    					if (getGameAdList()) {
	    						
	    						// 根据配置文件内容，更新游戏广告图片和配置参数
	    						if ((GameAd.mLastShowGameId == NONE_GAME_ID) || (GameAd.isGameIdClicked(GameAd.mLastShowGameId) == true)) {
	    							
	    							// 选出新的游戏id, 更新相应的参数，下载游戏广告图
	    							getAndSetNextGameAd();
	    							
	    						} else {
	    							
	    							mLastShowGameUrl = getGameUrlById(GameAd.mLastShowGameId);
	    							
	    						}
	    					}
	     			}
	     			catch (Exception e) {
	     					
	     			}
	     	}
			}.start();
	}
	
     /**
      * Returns true only when the stream opened and was read to its end. A read error returns
      * false, and whatever text was already appended stays in mGameAdList.
      */
     private static boolean getGameAdList() {

 		boolean result = false;
     	MyHttp myHttp = new MyHttp();
     	InputStream in = myHttp.doGet(GAME_LIST_URL, null);
     	if (in == null) {
 			Log.v("GameAd", "work(): in = null");
     	} else {
     		try {
     	     	byte[] buffer = new byte[512];
     	     	while (true) {
     	     		int len = in.read(buffer);
     	            if (len == -1) 
     	            	break;
     	            
     	            // Turns the whole 512-byte buffer into text and keeps the first len characters
     	            // of it.
     	            String s = new String(buffer).substring(0, len);
     	           
     	            // save to memory static
     	            mGameAdList += s;
     	     	}
     		} catch (Exception e) {
     			Log.v("GameAd", "work(): exception:" + e.getMessage());
     			return result;
     		}
     		
     		// Normalizes CRLF so that the '\n' searches below find line ends.
     		mGameAdList = removeEnter(mGameAdList);
 			Log.v("GameAd", "work():GameAdList=" + mGameAdList);

 	        // 设置moregame的url
         	String moreUrl = getGameUrlById(MORE_GAME_ID_NO1);
         	if (!moreUrl.equals("")) {
         		mMoreGameUrl = moreUrl;
         	}
         	moreUrl = getGameUrlById(MORE_GAME_ID_NO2);
         	if (!moreUrl.equals("")) {
         		mMoreGameUrl2 = moreUrl;
         	}
         	
         	moreUrl = getGameUrlById(MORE_GAME_ID_WEB);
         	if (!moreUrl.equals("")) {
         		mMoreGameWebUrl = moreUrl;
         	}
         	
         	// 获取当前游戏的pid并保存
         	mAdMobPId = getGameAdPidById(mCurGameId);
         	// Hands the pid just parsed to the application class, which stores it in shared
         	// preferences if it is non-empty and new.
         	SLDemoApplication.exit();
         	result = true;
     	}

         return result;
     }
     
     
     
    /**
     * When every listed game is installed or clicked, the click list is emptied and saved so the
     * games can be cycled through again. A game becomes the shown one only if its URL is known.
     * The state is saved only once its image is on disk, whether it was already cached or just
     * downloaded.
     */
    private static void getAndSetNextGameAd() {
 		// get next id(in the get func, judge the game is clicked or installed)
 		int gameId = getNextGameId();
 		Log.v("GameAd", "work():gameId=" + gameId);

 		if (gameId == NONE_GAME_ID) {// all is installed

 			// reset click list
 			mLastShowGameId = NONE_GAME_ID;
 			mClickGameIdList = "";
 			saveShowParam();

 		}

 		// 获取该游戏id的链接地址
 		String gameUrl = getGameUrlById(gameId);
 		if (!gameUrl.equals("")) {
 			// generate new
 			mLastShowGameId = gameId;
 			mLastShowGameUrl = gameUrl;
 			if (checkImgFileExistsById(gameId) == true) {
 				saveShowParam();
 			} else {
 				boolean isOk = downloadImgByGameId(gameId);
 				if (isOk == true) {
 					saveShowParam();
 				}
 			}
 		}
    }

    /**
     * Finds the first '#id#' marker and returns the text after it up to the line end or the end of
     * the text. For example, a line '#7#abc' gives 'abc' for id 7, and an id with no marker gives
     * an empty string.
     */
    private static String getGameUrlById(int gameId) {

		String aKey = "#" + Integer.toString(gameId) + "#";

		// get aKey in list
		int start = mGameAdList.indexOf(aKey);
		if (start < 0) {
			return "";
		}
		start = start + aKey.length();

		int end = mGameAdList.indexOf("\n", start);
		if (end <= 0) {
			end = mGameAdList.length();
		}

		return mGameAdList.substring(start, end);
	}

	/**
	 * Remote image name; the local copy uses a different extension through
	 * getLocalImgFullNameById.
	 */
	private static String getGameImgFileNameById(int gameId) {
		return Integer.toString(gameId) + ".jpg";
	}

	public static String getLocalImgFullNameById(int gameId) {
		return mGameAdPath + Integer.toString(gameId) + GAME_AD_IMG_FILE_EXT;
	}

	/**
	 * Streams the image into a fixed temp file. On success it deletes any old local copy and
	 * renames the temp file to '<id>.p' in mGameAdPath. It returns false for NONE_GAME_ID, when
	 * the request gives no stream, on any read or write error, or when end() cleared mIsRunning
	 * during the copy. The content length is only logged.
	 */
	private static boolean downloadImgByGameId(int gameId) {

		boolean isOk = false;
 		if (gameId == NONE_GAME_ID) {
 			return isOk;
 		}
 		
 		String imgFile = getGameImgFileNameById(gameId);
 		String aUrl = GAME_IMG_URL_HEAD + imgFile;
 		MyHttp myHttp = new MyHttp();
 		InputStream in = myHttp.doGet(aUrl, null);
 		if (in == null) {
 			return isOk;
 		}
 		int contentLen = (int)myHttp.getResponseLen();
 		Log.v("GameAd", "ResponseLen, contentLen=" + contentLen);
 		isOk = true;
 		int sumLen = 0;

 		FileOutputStream saveOut = null;
 		String tempName = mGameAdPath + GAME_AD_IMG_TEMP_FILE;
 		try {
 			saveOut = new FileOutputStream(tempName);
 			byte[] buffer = new byte[8 * 1024];
 			while (true) {
 				int len = in.read(buffer);
 				if (len == -1) {
 					break;
 				}
 				if (mIsRunning == false) {
 					isOk = false;
 					break;
 				}

 				sumLen += len;
 				saveOut.write(buffer, 0, len);

 				// pause 20 ms
 				try {
 					// Pausing 20 ms per 8 KB chunk caps the copy at about 8192 / 0.02 = 409600
 					// bytes, roughly 400 KB, per second.
 					Thread.sleep(20);
 				} catch (Exception e) {
 				}
 			}
 			saveOut.flush();
 			Log.v("GameAd", "downloadImgFile()....ok");

 		} catch (FileNotFoundException e) {
 			isOk = false;
 			e.printStackTrace();
 		} catch (Exception e) {
 			isOk = false;
 			e.printStackTrace();
 		} finally {
 			// close save file
 			if (saveOut != null) {
 				try {
 					saveOut.close();
 				} catch (IOException e) {
 					e.printStackTrace();
 				}
 			}
 		}
 		Log.v("GameAd", "sumLen=" + sumLen + "," + "contentLen =" + contentLen);

 		if (isOk == true) {
 			// rename tempName to fullname
 			String newName = getLocalImgFullNameById(gameId);
 			File oldFile = new File(newName);
 			if (oldFile.isFile() == true) {
 				// delete exist file
 				oldFile.delete();
 			}

 			File file = new File(tempName);
 			if (file.isFile() == true) {
 				// rename
 				file.renameTo(new File(newName));
 			}
 		}

 		return isOk;
	}

	private static boolean checkImgFileExistsById(int gameId) {
		boolean isExist = false;
		String gameImgName = getLocalImgFullNameById(gameId);
		try {
			File file = new File(gameImgName);
			if (file.isFile() == true) {
				// if exist
				isExist = true;
			}
		} catch (Exception e) {

		}

		return isExist;

	}

	// 从配置文件第一行的id列表中选出第一个未安装且未点击的游戏id
	private static int getNextGameId() {
		// Reads only the first line. Each id must be followed by a comma, and scanning stops at a
		// missing comma or an empty entry. For example, with '12,7,5,' and 12 installed, 7 is
		// returned unless it was clicked. An unparsable entry becomes NONE_GAME_ID, which counts
		// as neither installed nor clicked and is returned as is.
		int end = mGameAdList.indexOf("\n");
		if (end > 0) {
			String line = mGameAdList.substring(0, end);
			Log.v("GameAd", "getNextGameId():line=" + line);
			int start = 0;
			while (true) {
				end = line.indexOf(",", start);
				if (end <= 0) {
					return NONE_GAME_ID;
				}
				String sGameId = line.substring(start, end);
				Log.v("GameAd", "getNextGameId(): gameId=" + sGameId);
				if (sGameId.equals("")) {
					return NONE_GAME_ID;
				}
				int id = strToGameId(sGameId);
				if (!isGameIdInstalled(id) && !isGameIdClicked(id)) {
					return id;
				}
				start = end + 1;
			}
		}
		return NONE_GAME_ID;
	}

 	private static void loadShowParam() {
        
     	// These defaults stay in place when the file is missing or unreadable, because every
     	// exception is swallowed; mClickGameIdList then keeps the empty value set by reset.
     	mLastShowGameId = GameAd.NONE_GAME_ID;
 		mLastShowGameUrl = "";
 		
     	try {
 			File file = new File(mGameAdPath + GAME_AD_FILE_SHOW);
 			BufferedReader br = new BufferedReader(new FileReader(file));
 			String temp;
 			int idx = 0;
 			while ((temp = br.readLine()) != null) {
 				
             	temp = removeEnter(temp);
             	// The first line is the last shown id and the second is the click list; any
             	// further lines are ignored.
             	if (idx == 0) {
 					mLastShowGameId = strToGameId(temp);
             	}
             	else if (idx == 1) {
 					mClickGameIdList = temp.replace("\n", "");
             	}
             	else {
             		break;
             	}
 				idx ++;
 			}

 			br.close();
     	} catch (Exception ex) {

     	}

 		Log.v("GameAd", "showId=" + mLastShowGameId + ",clickId=" + mClickGameIdList);
 	}
 	

 	private static void loadInstallParam() {
        
     	mInstallGameIdList = "";
     	try {
 			File file = new File(mGameAdPath + GAME_AD_FILE_INSTALL);
 			BufferedReader br = new BufferedReader(new FileReader(file));
 			String temp;
 			int idx = 0;
 			while ((temp = br.readLine()) != null) {
 				
             	temp = removeEnter(temp);
             	if (idx == 0) {
 					mInstallGameIdList = temp.replace("\n", "");
             	}
             	else {
             		break;
             	}
 				idx ++;
 			}

 			br.close();
     	} catch (Exception ex) {

     	}
 	}
 	
 	
 	/**
 	 * Overwrites the install file with the list on a single line, the format loadInstallParam
 	 * reads back.
 	 */
 	private static void saveInstallParam() {
 		try {
 			File file = new File(mGameAdPath + GAME_AD_FILE_INSTALL);
 			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
 			// write
 			String temp = mInstallGameIdList.replace("\n", "") + "\n";
 			bw.write(temp);

 			bw.close();
 		} catch (Exception e) {

 		}
 	}

 	
 	/**
 	 * Writes the two-line format loadShowParam expects; write failures are ignored.
 	 */
 	private static void saveShowParam() {
 		try {
 			File file = new File(mGameAdPath + GAME_AD_FILE_SHOW);
 			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
 			// write
 			String temp = Integer.toString(mLastShowGameId) + "\n";
 			bw.write(temp);
 			
 			temp = mClickGameIdList.replace("\n", "") + "\n";
 			bw.write(temp);

 			bw.close();
 		} catch (Exception e) {

 		}
 	}

 	/**
 	 * Marks the shown game as clicked so the next work() run picks another. It saves even when
 	 * nothing was added.
 	 */
 	public static void doGameAdClick() {
 		if (GameAd.mLastShowGameId != GameAd.NONE_GAME_ID)
 			GameAd.addGameIdToClickList(GameAd.mLastShowGameId);
 		
 		// save
 		GameAd.saveShowParam();
 	}
 	
 	public static String getShowGameUrl() {
 		return mLastShowGameUrl;
 	}

 	public static int getShowGameId() {
 		return mLastShowGameId;
 	}

     /**
      * Returns NONE_GAME_ID for any text Integer.parseInt rejects.
      */
     private static int strToGameId(String sGameId) {
      	int gameId = NONE_GAME_ID;
      	try {
      		gameId = Integer.parseInt(sGameId);
      	} catch (Exception e) {
      		
      	}
         return gameId;
     }

     private static boolean isGameIdClicked(int gameId) {
 		boolean isClicked = false;

 		if (gameId != NONE_GAME_ID) {
 			// Each stored entry ends with a comma, so the key carries one too.
 			String aKey = Integer.toString(gameId) + ",";

 			int start = mClickGameIdList.indexOf(aKey);
 			if (start >= 0) {
 				isClicked = true;
 			}
 		}
 		return isClicked;
 	}

     private static boolean addGameIdToClickList(int gameId) {
         boolean isAdded = false;
     	// The special ids NONE_GAME_ID, 0 and -2 are never recorded, and duplicates are skipped.
     	if (gameId == NONE_GAME_ID || gameId == MORE_GAME_ID_NO1 || gameId == MORE_GAME_ID_NO2) {
         	return isAdded;
         }

         // 已经点击过的，不再添加
     	if (isGameIdClicked(gameId) == false) {
     		mClickGameIdList += Integer.toString(gameId) + ",";
     		isAdded = true;
     	}

         return isAdded;
     }

     private static boolean isGameIdInstalled(int gameId) {
     	boolean isInstalled = false;

     	// Special ids count as not installed, so they are never stored in the install list.
     	if (gameId == NONE_GAME_ID
     			|| gameId == MORE_GAME_ID_NO1
     			|| gameId == MORE_GAME_ID_NO2) {
 			return isInstalled;
 		}

 		String aKey = Integer.toString(gameId) + ",";

 		int start = mInstallGameIdList.indexOf(aKey);
 		if (start >= 0) {
 			isInstalled = true;
 		}
     	
     	return isInstalled;
     }

     private static boolean addGameIdToInstallList(int gameId) {
         boolean isAdded = false;
         
     	if (gameId == NONE_GAME_ID 
     			|| gameId == MORE_GAME_ID_NO1 
     			|| gameId == MORE_GAME_ID_NO2)
         	return isAdded;

     	if (isGameIdInstalled(gameId) == false) {
     		mInstallGameIdList += Integer.toString(gameId) + ",";
     		isAdded = true;
     	}

         return isAdded;
     }
     
 	private static String removeEnter(String text) {
 		return text.replace("\r\n", "\n");
 	}

	/**
	 * Creates the '.droidga' folder under external storage. A failed mkdirs is only logged, and
	 * later file operations then fail inside their own catch blocks.
	 */
	private static void createPath() {
		String file = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		if (file == null || file.compareTo("") == 0) {
			Log.v("GameAd", "createPath():sdPath = null");
			return;
		}
  	   // SDCard Directory
		file += File.separator;
     	mGameAdPath = file + GAME_AD_PATH + File.separator;
     	Log.v("GameAd", "createPath(): mGameAdPath=" + mGameAdPath);
  		
      	File dirFile = new File(mGameAdPath);
      	if (!dirFile.exists()) {
      		if (!dirFile.mkdirs())
      			Log.v("GameAd", "dir.mkdirs() ....error!");

      	}
	}

	/**
	 * True only for a real game id with a known URL, a cached image and no click recorded.
	 */
	public static boolean checkShowGameAd() {
		boolean isShow = false;
		if ((mLastShowGameId == NONE_GAME_ID) 
				|| (mLastShowGameId == MORE_GAME_ID_NO1)
				|| (mLastShowGameId == MORE_GAME_ID_NO2)) {
			return false;
		}
		
		if (mLastShowGameUrl.equals("")) {
			Log.v("GameAd", "checkShowGameAd():getShowGameUrl() = false");
			return false;
		}

		// check image file being exist
		if (checkImgFileExistsById(mLastShowGameId) == false) {
			return false;
		}
		
		// only judge the mLastShowGameId
		if (GameAd.isGameIdClicked(mLastShowGameId))
			Log.v("GameAd", "checkShowGameAd():mLastShowGameId =" + mLastShowGameId);
		else {
			Log.v("GameAd", "checkShowGameAd() OK!!, mLastShowGameId =" + mLastShowGameId 
					+ "clickId=" + mClickGameIdList);
			isShow = true;
		}

		return isShow;
	}
	
	public static String getAdPid() {
		return mAdMobPId;
	}
	
	private static String getGameAdPidById(int gameId) {
		String aKey;
		
		if (gameId == NONE_GAME_ID 
     			|| gameId == MORE_GAME_ID_NO1 
     			|| gameId == MORE_GAME_ID_NO2) {
			return AD_PID_NONE;
		}
		
		// 首先查看gameId是否存在
		aKey = "#" + Integer.toString(gameId) + "#";
		int start = mGameAdList.indexOf(aKey);
		if (start < 0) {
			return AD_PID_NONE;
		}
		
		// 查找行的首部位置
		start = mGameAdList.lastIndexOf("\n", start);
		if (start < 0) {
			return AD_PID_NONE;
		}
		
		// 查找id所在的行
		start = start + 1;
		int end = mGameAdList.indexOf("\n", start);
		if (end <= 0) {
			end = mGameAdList.length();
		}
		String lineInList = mGameAdList.substring(start, end);
		
		// 获取pid
		aKey = "#@";
		start = lineInList.indexOf(aKey);
		if (start < 0) {
			return AD_PID_NONE;
		}
		
		start += aKey.length();
		end = lineInList.indexOf("#", start);
		if (end < 0) {
			return AD_PID_NONE;
		}
		
		String pId = lineInList.substring(start, end);
		
		if ((pId.length() < 10) || (pId.length() > 20)) {
			return AD_PID_NONE;
		} else {

			Log.v("GameAd", "getGameAdPidById(),gameId=" + gameId
					+ ",Pid=" + pId);
			return pId;
		}
	}
	
}
